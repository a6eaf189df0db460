/*
 * Wires tweenGlesViewLayer as a host would and checks loading and playing a SWF. loadSwfUrl passes
 * the options and a memory size to the engine, loads each URL the engine puts in
 * Engine.tweenLoadQueue, prepares, and tells the host "start". A failed load tells the host
 * "error" and releases the SWF. Engine events are polled on the main looper and turned into URIs
 * for the host. The .ogg assets serve only as byte sources for the SWF and its part.
 */
package com.selmedor.tweenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import com.selmedor.common.Recorder;
import com.selmedor.common.glesView;
import com.selmedor.common.uriObserver;

import glesview.Device;
import glesview.Engine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tween layer wired as a host activity wires it: on a glesView, registered on a uriObserver. */
@RunWith(RobolectricTestRunner.class)
public class TweenLayerTest {
	private static final String SWF = "file:///android_asset/se.ogg";
	private static final String PART = "file:///android_asset/bgm.ogg";

	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final tweenGlesViewLayer layer = new tweenGlesViewLayer();
	private final uriObserver observer = new uriObserver();
	private glesView view;

	@Before
	public void start() {
		Engine.reset();
		view = Device.view();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// With 100 MiB available, the expected loadSwf argument is 20971520 (20 MiB).
		memory.availMem = 100L * 1024 * 1024;
		shadowOf((ActivityManager) view.getContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		observer.setResources(view.getResources());
		observer.registDefaultListener(new Recorder("host", log));
		view.addView(layer);
		observer.registScheme(tweenGlesViewLayer.URI_SCHEME, layer);
		layer.setNotificationUrl("app://notify");
		// Every test starts with a 320x480 surface already created.
		Device.surface(view, 320, 480);
	}

	private void playing() throws InterruptedException {
		// Queues one part so loading takes the full path, waits for "start", then clears the log
		// and calls.
		Engine.tweenLoadQueue.add(PART);
		assertTrue(layer.loadSwfUrl(SWF, "{}"));
		Engine.await(log, "host app://notify?type=start");
		log.clear();
		Engine.calls.clear();
	}

	@Test
	public void swfAndItsLoadQueueAreLoadedThenPlayed() throws InterruptedException {
		Engine.tweenLoadQueue.add(PART);
		assertTrue(layer.loadSwfUrl(SWF, "{\"quality\":1}"));
		// The layer reports active straight after loadSwfUrl, before loading finishes.
		assertTrue(layer.isActive());
		Engine.await(log, "host app://notify?type=start");
		assertEquals(Arrays.asList("host app://notify?type=loading", "host app://notify?type=start"), log);
		// containsAll checks the calls but not their order.
		assertTrue(Engine.calls.containsAll(Arrays.asList("tween.loadSwf {\"quality\":1} 20971520",
				"tween.setLoadedData " + PART + " OggS", "tween.prepare")));
		assertTrue(layer.isActive());
		Device.frame(view);
		assertTrue(Engine.calls.contains("tween.render"));

		log.clear();
		Engine.calls.clear();
		// A missing SWF ends in an error notification, an inactive layer and a single releaseSwf
		// call.
		layer.loadSwfUrl("file:///android_asset/missing.swf", null);
		Engine.await(log, "host app://notify?type=error");
		assertFalse(layer.isActive());
		assertEquals(Arrays.asList("tween.releaseSwf"), Engine.calls);
	}

	@Test
	public void engineEventsAreSentOutOnTheMainThread() throws InterruptedException {
		playing();
		Collections.addAll(Engine.tweenEvents, new String[] {"FSCOMMAND", "quit"},
				new String[] {"GETURL", "http://h/p", "GET", "k", "v w", "n", "1"},
				new String[] {"GETURL", "http://h/p", "POST", "k", "é"},
				new String[] {"GETURL", "http://h/q", "GET"},
				new String[] {"JAVASCRIPT", "go()"}, new String[] {"NOISE"},
				new String[] {"DOWNLOADREQUEST", "more"});
		Engine.tweenLoadQueue.add(PART);
		// 20 ms of looper time lets the event polling run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals(Arrays.asList("host fscommand://quit", "host http://h/p?k=v%20w&n=1", "host http://h/p k=%C3%A9",
				"host http://h/q", "host javascript:go()", "host app://notify?type=error"), log);
		assertEquals("tween.update", Engine.calls.get(0));
		Engine.await(Engine.calls, "tween.setLoadedData " + PART + " OggS");

		log.clear();
		// All 33 events queued at once reach the host within 40 ms of looper time, in order, the
		// last as n32.
		for (int i = 0; i < 33; i++) {
			Engine.tweenEvents.add(new String[] {"FSCOMMAND", "n" + i});
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		assertEquals(33, log.size());
		assertEquals("host fscommand://n32", log.get(32));
	}

	@Test
	public void schemeOpensAndClosesAndPlayGatesTouches() throws InterruptedException {
		playing();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0);
		// While playing, a touch is consumed and passed on as x, y and action; close releases the
		// SWF and stops touches.
		assertTrue(view.dispatchTouchEvent(down));
		assertEquals(200, observer.sendUri("tween://close", null));
		assertFalse(layer.isActive());
		assertFalse(view.dispatchTouchEvent(down));
		assertEquals(Arrays.asList("tween.touch 5.0 6.0 0", "tween.releaseSwf"), Engine.calls);

		// Opening through the scheme passes null options to loadSwf.
		assertEquals(200, observer.sendUri("tween://open?url=" + SWF, null));
		Engine.await(log, "host app://notify?type=start");
		assertTrue(Engine.calls.contains("tween.loadSwf null 20971520"));
		// An unknown command is rejected with 400, and the host is notified of an error.
		assertEquals(400, observer.sendUri("tween://jump", null));
		assertEquals("host app://notify?type=error", log.get(log.size() - 1));
		assertTrue(layer.quitSwf());
		assertFalse(layer.isActive());
	}
}
