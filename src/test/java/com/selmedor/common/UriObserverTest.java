/*
 * Tests uriObserver's two paths. sendUri hands a URI to the listener registered for its scheme, or
 * else to the default listener, and returns a status. requestUri numbers requests from 1 on each
 * observer. It answers the asking listener through responceUri, from an interceptor, the app's
 * assets or HTTP. The log is synchronized because HTTP answers arrive on another thread.
 */
package com.selmedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Routing by scheme, and requests answered from an interceptor, the app's assets or HTTP. */
@RunWith(RobolectricTestRunner.class)
public class UriObserverTest {
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final Recorder asker = new Recorder("asker", log);
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh observer whose request ids
	 * start again at 1.
	 */
	private final uriObserver observer = new uriObserver();

	@Test
	public void schemesRouteToTheirListeners() {
		Recorder game = new Recorder("game", log);
		game.code = 201;
		observer.registScheme("game", game);
		observer.registDefaultListener(new Recorder("default", log));
		// registScheme hands the observer back to the listener through setObserver.
		assertSame(observer, game.observer);

		assertEquals(201, observer.sendUri("game://go?to=1", "x".getBytes()));
		// With no listener for "other" the default listener still receives the URI, yet sendUri
		// reports 404 rather than the recorder's 200.
		assertEquals(404, observer.sendUri("other://here", null));
		// After removal the listener's observer is cleared and "game" URIs fall through to the
		// default listener.
		observer.removeScheme("game");
		assertNull(game.observer);
		assertEquals(404, observer.sendUri("game://go", null));
		assertEquals(Arrays.asList("game game://go?to=1 x", "default other://here", "default game://go"), log);
	}

	@Test
	public void requestsAreAnsweredByTheInterceptorOrTheAssets() {
		observer.setResources(RuntimeEnvironment.getApplication().getResources());
		// The interceptor's body comes as two chained streams ("hoo" then "ked"); the expected
		// "hooked" shows the body is read to the end, not just its first chunk.
		observer.registNotification(uri -> uri.endsWith("hooked")
				? new SequenceInputStream(new ByteArrayInputStream("hoo".getBytes(StandardCharsets.UTF_8)),
						new ByteArrayInputStream("ked".getBytes(StandardCharsets.UTF_8))) : null);
		// A null URI returns 0 and logs nothing.
		assertEquals(0, observer.requestUri(asker, null, null));
		assertEquals(1, observer.requestUri(asker, "file:///android_asset/hooked", null));
		assertEquals(2, observer.requestUri(asker, "file:///android_asset/se.ogg", null));
		// A missing asset is answered with 400 and no body.
		assertEquals(3, observer.requestUri(asker, "file:///android_asset/missing", null));
		assertEquals(Arrays.asList("asker 1 file:///android_asset/hooked 200 hooked",
				"asker 2 file:///android_asset/se.ogg 200 OggS", "asker 3 file:///android_asset/missing 400"), log);
	}

	@Test
	public void httpGetAndPostAreAnsweredOnAWorker() throws Exception {
		// Port 0 lets the system pick a free port, read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// Answers 404 for /missing and 200 otherwise; the body echoes the method, the
			// User-Agent and the request body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		observer.setUserAgent("game/1.0");
		// This interceptor returns an empty stream for /get, yet the expected log shows the
		// server's body, so that request is still answered over HTTP.
		observer.registNotification(uri -> uri.endsWith("/get") ? new ByteArrayInputStream(new byte[0]) : null);
		List<String> threads = Collections.synchronizedList(new ArrayList<String>());
		// Records the name of the thread each answer arrives on.
		Recorder onWorker = new Recorder("asker", log) {
			@Override public boolean responceUri(int id, String uri, int responce, byte[] data) {
				threads.add(Thread.currentThread().getName());
				return super.responceUri(id, uri, responce, data);
			}
		};
		try {
			// A status other than 200 first: the shared client must be free again for the next request.
			observer.requestUri(onWorker, base + "/missing", null);
			// Polls up to 500 × 10 ms, about 5 s, for the answer.
			for (int i = 0; i < 500 && log.size() < 1; i++) {
				Thread.sleep(10);
			}
			// With a body the request goes as POST, and the UTF-8 bytes arrive unchanged, as "POST
			// game/1.0 a=1&b=é" shows.
			observer.requestUri(onWorker, base + "/get", "a=1&b=é".getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < 500 && log.size() < 2; i++) {
				Thread.sleep(10);
			}
		} finally {
			server.stop(0);
		}
		assertEquals(Arrays.asList("asker 1 " + base + "/missing 404", "asker 2 " + base + "/get 200 POST game/1.0 a=1&b=é"), log);
		// No answer came on the test's own thread.
		assertTrue(!threads.contains(Thread.currentThread().getName()));
	}
}
