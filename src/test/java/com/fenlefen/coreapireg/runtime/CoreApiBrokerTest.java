package com.fenlefen.coreapireg.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.LoadedModules;
import com.fenlefen.dwe.http.HTTPProtocol;
import com.fenlefen.dwe.http.HostRequest;
import com.fenlefen.host.Launcher;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration; the native host hands requests to the
 * REST API broker that the module loader made for the sample API at /echoapi, whose one method
 * (POST /items/{id}, required query parameter "lang") runs a policy that reflects the request.
 */
public class CoreApiBrokerTest {
	static final String API = "/[NetService]name=Service/[HTTP]name=Gateway services/[VirtualHost]name=Default/[CoreAPIBroker]name=Echo API";

	@TempDir
	static File dir;
	static Launcher gateway;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("host.port", "0");
		gateway = new Launcher("gateway", dir);
		gateway.start();
	}

	@AfterAll
	static void stop() {
		gateway.stop();
	}

	/** A request as the native host hands it over; the host answers query arguments from the URI. */
	private static HostRequest call(String verb, String uri) throws Exception {
		HostRequest request = new HostRequest(uri, "application/json", "{\"a\":1}") {
			public String getCgiArgument(String name) {
				String query = uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : "";
				for (String pair : query.split("&"))
					if (pair.startsWith(name + "="))
						return pair.substring(name.length() + 1);
				return null;
			}
		};
		request.verb = verb;
		LoadedModules.find(CoreApiBroker.class, API).invoke(new HTTPProtocol(), null, request, new CorrelationID(), null);
		return request;
	}

	@Test
	public void apiMethodRunsItsPolicy() throws Exception {
		HostRequest request = call("POST", "/echoapi/items/42?lang=en");
		assertEquals(200, request.status);
		assertEquals("{\"a\":1}", request.responseBody);
	}

	@Test
	public void requestsNoMethodTakesAreRefused() throws Exception {
		assertEquals(400, call("POST", "/echoapi/items/42").status);
		assertEquals(405, call("GET", "/echoapi/items/42?lang=en").status);
		assertEquals(404, call("POST", "/echoapi/nothing?lang=en").status);
	}
}
