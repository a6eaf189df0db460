package com.selmedor.nemesys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.selmedor.common.Recorder;
import com.selmedor.common.glesView;
import com.selmedor.common.uriObserver;
import com.sun.net.httpserver.HttpServer;

import glesview.Device;
import glesview.Engine;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The nemesys layer wired as a host activity wires it: on a glesView, registered on a uriObserver. */
@RunWith(RobolectricTestRunner.class)
public class NemesysLayerTest {
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final nemesysGlesViewLayer layer = new nemesysGlesViewLayer();
	private final uriObserver observer = new uriObserver();
	private glesView view;

	@Before
	public void start() {
		Engine.reset();
		view = Device.view();
		observer.setResources(view.getResources());
		observer.registDefaultListener(new Recorder("host", log));
		view.addView(layer);
		observer.registScheme(nemesysGlesViewLayer.URI_SCHEME, layer);
		// Host notifications go to this URL with "?type=" and an event name appended, e.g. loading
		// and loaded.
		layer.setNotificationUrl("app://notify");
	}

	/**
	 * Creates the surface and clears calls, so a test sees only what follows.
	 */
	private void playing() {
		Device.surface(view, 320, 480);
		Engine.calls.clear();
	}

	@Test
	public void urlsLoadedBeforeTheSurfaceOpenOnceItExists() {
		// Loading before the surface exists is accepted but makes no engine call yet.
		assertTrue(layer.loadUrl("file:///android_asset/index.html"));
		assertEquals(Collections.emptyList(), Engine.calls);
		Device.surface(view, 320, 480);
		// Two surface events, but the count below shows init runs only once.
		Device.surface(view, 320, 480);
		Device.frame(view);
		// Index 0 is skipped; init comes next and then the queued URL opens.
		assertEquals(Arrays.asList("nemesys.init", "nemesys.openView file:///android_asset/index.html"),
				Engine.calls.subList(1, 3));
		assertTrue(Engine.calls.contains("nemesys.update"));
		assertEquals(1, Collections.frequency(Engine.calls, "nemesys.init"));

		Engine.calls.clear();
		assertTrue(layer.loadUrl("https://example.com/page"));
		assertTrue(layer.loadUrl("nemesys://setdata?path=page&value=2"));
		assertFalse(layer.loadUrl("ftp://example.com/page"));
		assertEquals(Arrays.asList("nemesys.openView https://example.com/page", "nemesys.setData page 2"), Engine.calls);
	}

	@Test
	public void loadsAreAnsweredToTheEngineOnTheGlThread() throws Exception {
		playing();
		String asset = "nemesys://load?url=file:///android_asset/se.ogg";
		// An asset load is answered 200 at once, and the engine then gets the original URI with
		// status 200 and the body.
		assertEquals(200, observer.sendUri(asset, null));
		Engine.await(Engine.calls, "nemesys.recvUriScheme " + asset + " 200 OggS");
		// A load without a url parameter is rejected with 400.
		assertEquals(400, observer.sendUri("nemesys://load", null));

		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server blocks until the finally block, so no real HTTP answer can arrive during the
		// test.
		server.createContext("/", exchange -> {
			try { answer.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
			assertEquals(200, observer.sendUri("nemesys://load?url=" + url, null));
			assertEquals(Arrays.asList("host app://notify?type=loading"), log);
			// The test answers request 7 itself with status 0; the engine is still expected to see
			// 200 with the body, and the host is told "loaded".
			assertTrue(layer.responceUri(7, url, 0, "page".getBytes()));
			Engine.await(Engine.calls, "nemesys.recvUriScheme nemesys://load?url=" + url + " 200 page");
			assertEquals(Arrays.asList("host app://notify?type=loading", "host app://notify?type=loaded"), log);
		} finally {
			answer.countDown();
			server.stop(0);
		}
	}

	@Test
	public void commandsSetDataRunActionsAndForwardOtherSchemes() {
		playing();
		assertEquals(200, observer.sendUri("nemesys://setdata?path=score&value=10", null));
		assertEquals("10", layer.getData("score"));
		// With act present only execAction jump reaches the engine, and eval is not run.
		assertEquals(200, observer.sendUri("nemesys://execaction?act=jump&eval=skip", null));
		// The eval parameter is URL-decoded: x%3D1 reaches the engine as x=1.
		assertEquals(200, observer.sendUri("nemesys://execaction?eval=x%3D1", null));
		assertEquals(200, observer.sendUri("nemesys://close", null));
		// close is answered 200 with no engine call; an unknown command gives 400.
		assertEquals(400, observer.sendUri("nemesys://fly", null));
		// A non-nemesys URI given straight to recvUri is forwarded to the host and returns 404.
		assertEquals(404, layer.recvUri("app://hello", null));
		assertEquals(Arrays.asList("nemesys.setData score 10", "nemesys.execAction jump", "nemesys.eval x=1"), Engine.calls);
		assertEquals(Arrays.asList("host app://hello"), log);
	}

	@Test
	public void framesRunTheEngineAndHandleWhatItSendsWhilePlaying() {
		playing();
		// URIs the engine emits during a frame are handled only after the main looper idles, as
		// the checks below show.
		Collections.addAll(Engine.nemesysSends, "nemesys://setdata?path=a&value=1", "app://hello");
		Device.frame(view);
		assertEquals(Arrays.asList("gles.renderBegin true", "nemesys.update", "nemesys.render", "gles.renderEnd"), Engine.calls);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", layer.getData("a"));
		assertEquals(Arrays.asList("host app://hello"), log);

		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 4, 0);
		// Touches are consumed while the layer runs; after stop they are not, and frames skip
		// update and render.
		assertTrue(view.dispatchTouchEvent(down));
		layer.stop();
		assertFalse(view.dispatchTouchEvent(down));
		Engine.calls.clear();
		Device.frame(view);
		assertEquals(Arrays.asList("gles.renderBegin true", "gles.renderEnd"), Engine.calls);
		layer.start();
		// quit returns true both times, but the engine is quit only once.
		assertTrue(layer.quit());
		assertTrue(layer.quit());
		assertEquals(1, Collections.frequency(Engine.calls, "nemesys.quit"));

		view.onDestroy();
		assertFalse(layer.checkObserver());
		// After the view is destroyed the layer has no observer and rejects commands with 400.
		assertEquals(400, layer.recvUri("nemesys://close", null));
	}
}
