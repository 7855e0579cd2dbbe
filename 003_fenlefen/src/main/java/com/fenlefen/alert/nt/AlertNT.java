/*
 * Names the Windows event log alert's processor and UI entity classes by fully qualified name,
 * plus its resource id; AlertManager loads the processor reflectively through getProcessor.
 */
package com.fenlefen.alert.nt;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

/** Nt Implementation of a AlertBase with its own Alert Processor. */
public class AlertNT extends AlertBase {
    public Class<?> getProcessor() throws ClassNotFoundException { return Class.forName("com.fenlefen.alert.nt.AlertNTProcessor"); }
    public String getResourceID() { return "ALERT_NT_RESOURCE_ID"; }

    @Override
    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
    	return Class.forName("com.fenlefen.client.manager.filter.alert.NTEventAlertUIEntity").asSubclass(AlertUIEntity.class);
    }
}
