package com.fenlefen.common.apiserver;

import com.fenlefen.common.apiserver.controller.BaseApplicationController;

/**
 * Finds the services of the client registry for a store access.
 */
public interface ServiceLocatorInterface {
	BaseApplicationController getBaseApplicationController();
}
