/*
 * Drives a glesView through Device with two Recorder layers, and checks the shared log and
 * Engine.calls. Layers get surface callbacks and draw in the order they were added. Touches run
 * from the last added layer backward and stop at the first one that returns true. A font
 * registration shows up as a GL call. Each test starts from Engine.reset and a fresh view with
 * below added before above, and every expected order depends on that setup order.
 */
package com.selmedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.MotionEvent;

import glesview.Device;
import glesview.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** glesView in an activity, with layers added to it. */
@RunWith(RobolectricTestRunner.class)
public class GlesViewTest {
	private final List<String> log = new ArrayList<String>();
	private final Recorder below = new Recorder("below", log);
	private final Recorder above = new Recorder("above", log);
	private glesView view;

	@Before
	public void start() {
		Engine.reset();
		view = Device.view();
		view.addView(below);
		view.addView(above);
	}

	@Test
	public void layersDrawInOrderInsideOneFrame() {
		Device.surface(view, 320, 240);
		// Clearing after the surface setup leaves only the two frames' entries to compare.
		log.clear();
		Engine.calls.clear();
		Device.frame(view);
		// Between the frames the lower layer is removed and transparency turned off, so the second
		// frame draws only above and renderBegin gets false.
		view.removeView(below);
		view.setTransparency(false);
		Device.frame(view);
		assertEquals(Arrays.asList("below draw", "above draw", "above draw"), log);
		assertEquals(Arrays.asList("gles.renderBegin true", "gles.renderEnd", "gles.renderBegin false", "gles.renderEnd"),
				Engine.calls);
	}

	@Test
	public void touchesGoToTheLastLayerFirstAndStopWhereConsumed() {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0);
		assertFalse(view.dispatchTouchEvent(down));
		below.consumes = true;
		assertTrue(view.dispatchTouchEvent(down));
		above.consumes = true;
		assertTrue(view.dispatchTouchEvent(down));
		assertEquals(Arrays.asList("below attached", "above attached", "above touch", "below touch", "above touch",
				"below touch", "above touch"), log);
	}

	@Test
	public void surfaceReachesEveryLayerAndALateOneAtOnce() {
		Device.surface(view, 320, 240);
		// A layer added after the surface exists is told "created" at once, before "attached", as
		// the expected log shows.
		view.addView(new Recorder("late", log));
		assertEquals(Arrays.asList("below attached", "above attached", "below created", "above created",
				"below changed 320x240", "above changed 320x240", "late created", "late attached"), log);
		// Engine.calls is not cleared here, so the list holds every GL call since reset: init,
		// screen size, restore.
		assertEquals(Arrays.asList("gles.init", "gles.screen 320 240", "gles.restore"), Engine.calls);
	}

	@Test
	public void fontsAreRegisteredOnTheGlThread() throws InterruptedException {
		view.registFont("serif", true, false, Typeface.SERIF);
		// registFont reaches the engine on the GL thread, so the test waits through Engine.await
		// instead of reading Engine.calls right away.
		Engine.await(Engine.calls, "gles.registFont serif true false");
	}
}
