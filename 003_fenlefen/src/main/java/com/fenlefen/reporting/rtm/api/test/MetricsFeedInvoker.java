/*
 * Load-test worker that, on each doLoop call, requests the local HTTP metrics feed with a Basic
 * Authorization header, reads the whole response line by line and discards it.
 */
package com.fenlefen.reporting.rtm.api.test;

import com.fenlefen.common.base64.Encoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class MetricsFeedInvoker extends MetricsTestThread {
	public MetricsFeedInvoker(int numInvocations) {
		super(numInvocations);
	}
	@Override
	protected void doLoop(int i) throws Exception {
        URL url = new URL("http://localhost:8090/metrics");
        URLConnection conn = url.openConnection();
        String userPassword = "admin:changeme";
        conn.setRequestProperty("Authorization", "Basic " + Encoder.encode(userPassword));
        
        // getInputStream sends the request and throws on connection failure or an HTTP error
        // status, which leaves doLoop; the finally closes the reader once the body is drained.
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
