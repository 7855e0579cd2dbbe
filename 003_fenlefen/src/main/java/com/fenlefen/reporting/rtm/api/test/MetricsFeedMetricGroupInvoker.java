/*
 * Load-test worker that, on each doLoop call, reads the totals of all metric groups and requests
 * the metrics feed once per group id, passing the id as the target query parameter and draining
 * each response.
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
            // The cast needs groupId stored as an Integer; entries without one are skipped, so a
            // list with no ids makes no requests.
            Integer groupId = (Integer) metricMap.get("groupId");
            if (groupId == null) {
            	continue;
            }
            
            URL url = new URL("http://localhost:8090/metrics?target=" + groupId);
            URLConnection conn = url.openConnection();
            String userPassword = "admin:changeme";
            conn.setRequestProperty("Authorization", "Basic " + Encoder.encode(userPassword));
            
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                }
            } finally {
                in.close();
            }
		}
	}
}
