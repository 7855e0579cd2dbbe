/*
 * Configures reading of metrics from a database by initializing a shared Cayenne runtime and then
 * two providers built on it, and tears them down again. configure only initializes when reading is
 * enabled, and it catches any exception from initialization, logs it and returns normally.
 * shutdown stops the providers before the runtime, which is the reverse of the order they were
 * initialized in.
 */
package com.fenlefen.reporting.metricsmanagement;

import com.fenlefen.api.reports.metrics.db.MetricGroupTypeRegistry;
import com.fenlefen.api.reports.metrics.db.MetricsDataProvider;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.trace.Trace;

import java.sql.SQLException;

/**
 * 
 * Class used to configure API Manager Metrics reading.  This 
 * class tells DwE where to read metrics from,
 *
 */
public class MetricsManager {

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static MetricsManager instance = new MetricsManager();

    public static MetricsManager getInstance() {
        return instance;
    }

    private MetricsManager() {} 

    public void configure(boolean readingEnabled, DbConnection dbConn) throws EntityStoreException, SQLException {
        if (readingEnabled) {

            try {
                // If this throws, the catch below logs the error and metrics are simply not read.
                initializeCayenne(dbConn);
                Trace.info("Reading API Manager metrics from database enabled");
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Metrics will be read from DB for instance '" + Service.getInstance().getID() + "'");
                }
            } catch (Exception e) {
                Trace.error("Failed to initialize Metrics reading for API Manager - metrics will not be read", e);
            }
        } else {
            Trace.info("Reading API Manager metrics from database disabled");
        }
    }

    public void shutdown() {
        // do the in order shutdown of providers
        MetricsDataProvider.shutdown();
        MetricGroupTypeRegistry.shutdown();
        // The runtime is shut down last because both providers were initialized from it.
        CayenneRuntime.getInstance().shutdown();
    }

    private void initializeCayenne(DbConnection dbConnection) {
        CayenneRuntime cay = CayenneRuntime.getInstance();
        // The runtime must be initialized before it is handed to the providers below.
        cay.init(dbConnection);

        // now initialize the Cayenne providers
        MetricsDataProvider.init(cay);
        MetricGroupTypeRegistry.init(cay);
    }

}
