/*
 * Describes how an alert system type appears in the client: its type name, image and menu text,
 * and the dialogs that add an entity under a parent or edit an existing one.
 */
package com.fenlefen.alert;

import com.fenlefen.client.manager.EntityDialog;
import com.fenlefen.client.manager.Manager;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityType;

import org.eclipse.swt.widgets.Shell;

public interface AlertUIEntity {
	public String getType();

	public String getRegisteredImageName();

	public String getMenuText();
	
	public EntityDialog getAddDialog(Shell shell, Manager manager, EntityType type, ESPK parent);
	public EntityDialog getEditDialog(Shell shell, Manager manager, Entity entity);
}
