package com.fenlefen.env;

import com.fenlefen.es.EntityStoreException;

/**
 * The environment settings of a configuration.
 */
public interface IEnvironmentSettings {
    EnvironmentalizedEntities getEnvSettings() throws EntityStoreException;
}
