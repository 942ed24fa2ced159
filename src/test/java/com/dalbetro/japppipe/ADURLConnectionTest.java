/*
 * Sends real HTTP requests through ADURLConnection to a loopback server started per test, and
 * checks the order and contents of the start, finish and failure callbacks. Request logs each
 * callback as one line in calls. The assertions follow startRequest directly, without waiting, so
 * the callbacks are expected to have run by the time it returns. The activity comes from
 * EngineHost, and the last test shows that once it is destroyed no callback is made.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADURLConnectionTest extends EngineHost {
	private HttpServer server;
	private final List<String> calls = new ArrayList<>();

	// Stands for the engine: records the request's progress
	class Request extends ADURLConnection {
		Request() {
			// Every Request uses deputy 8, so each start line reads "started 8".
			setDeputy(8);
		}

		@Override
		public void nativeConnectionDidStartLoading(long deputy) {
			calls.add("started " + deputy);
		}

		@Override
		public void nativeConnectionDidFinishLoading(long deputy, int responseCode, byte[] data, int length) {
			calls.add("finished " + responseCode + " " + new String(data, 0, length, StandardCharsets.UTF_8));
		}

		@Override
		public void nativeConnectionDidFail(long deputy, int errorType) {
			// The error type arrives as an ordinal into ADURLConnectionErrorType, and its name is
			// logged.
			calls.add("failed " + ADURLConnectionErrorType.values()[errorType]);
		}
	}

	@Before
	public void startServer() throws Exception {
		// A loopback server that answers /echo with the method and the request body, and 404 elsewhere
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The reply is the method, a space and the request body, so a GET with no body echoes
			// "GET ".
			byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			boolean found = exchange.getRequestURI().getPath().equals("/echo");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void getAndPostFinishWithTheCodeAndTheBody() {
		// A null body makes a GET, and a non-null body is sent as a POST.
		new Request().startRequest(url("/echo"), null);
		new Request().startRequest(url("/echo"), "mano=asso");
		assertEquals(List.of("started 8", "finished 200 GET ", "started 8", "finished 200 POST mano=asso"), calls);
	}

	@Test
	public void failuresGiveTheirErrorTypeAndAnErrorStatusItsCode() throws Exception {
		// An unparseable URL fails with the generic error before any start callback.
		new Request().startRequest("not a url", null);
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port that nothing listens on. The
		// connection is then refused and reported as unavailable after the start callback.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		new Request().startRequest("http://127.0.0.1:" + closedPort + "/", null);
		// A 404 still finishes, carrying its code and body, rather than failing.
		new Request().startRequest(url("/missing"), null);
		assertEquals(List.of("failed ADURLConnectionError_Generic",
				"started 8", "failed ADURLConnectionError_ConnectionUnavailable",
				"started 8", "finished 404 GET "), calls);
	}

	@Test
	public void nothingIsReportedOnceTheActivityIsGone() {
		// With the activity destroyed, no callback is expected, not even the start. A new
		// controller is made afterwards so that EngineHost's after hook has a live activity to
		// tear down.
		controller.pause().stop().destroy();
		new Request().startRequest(url("/echo"), null);
		assertTrue(calls.isEmpty());
		controller = start();
	}
}
