package com.fenlefen.alert;

import com.fenlefen.alert.AlertUIEntity;

/**
 * Base implementation of the AlertInterface. This class should be extended by all Alert
 * implementations for proper functionality.
 *
 */
public abstract class AlertBase implements AlertInterface {
    @Override
    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
        // Default UI entity class, loaded by name at runtime; AlertEmail and AlertNT override this
        // with their own.
        return Class.forName("com.fenlefen.client.manager.filter.alert.AlertUIEntityBase").asSubclass(AlertUIEntity.class);
    }
}
