/*
 * Each iteration reads all group totals, then requests the metrics endpoint once for each group
 * that has a groupId, passing that id as the target query parameter. The number of requests per
 * iteration grows with the groups the other load threads create.
 */
package com.fenlefen.reporting.rtm.api.test;

import com.fenlefen.common.base64.Encoder;
import com.fenlefen.reporting.rtm.api.Metrics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

public class MetricsFeedMetricGroupInvoker extends MetricsTestThread {

    public MetricsFeedMetricGroupInvoker(int numInvocations) {
        super(numInvocations);
    }

    @Override
    protected void doLoop(int i) throws Exception {
        List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();
        for (HashMap<String, Object> metricMap : metrics) {
            // Maps without a groupId are skipped; a value that is not an Integer throws
            // ClassCastException, which ends the loop and is stored in exp.
            Integer groupId = (Integer) metricMap.get("groupId");
            if (groupId != null) {
                URL url = new URL("http://localhost:8090/metrics?target=" + groupId);
                URLConnection conn = url.openConnection();
                String userPassword = "admin:changeme";
                conn.setRequestProperty("Authorization", "Basic " + Encoder.encode(userPassword));
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try {
                    // drain the response
                    while ((in.readLine()) != null) {
                    }
                } finally {
                    // Closing in finally releases the stream even when reading fails partway.
                    in.close();
                }
            }
        }
    }
}
