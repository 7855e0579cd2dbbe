package com.fenlefen.alert;

import com.fenlefen.alert.AlertUIEntity;

/**
 * All components that would like to listed as valid Alert components must implement
 * this interface in order for the UI to properly deal with the variations.
 *
 */
public interface AlertInterface {
    /** Returns the UI that will be used to manipulate the component. */
    Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException;
    /**
     * Returns the class that AlertManager instantiates with a no-argument constructor and casts to
     * AlertProcessor, so it must implement that interface.
     */
    Class<?> getProcessor() throws ClassNotFoundException;

    /** Each implementation needs to supply the resource id associated to its name. */
    String getResourceID();
}
