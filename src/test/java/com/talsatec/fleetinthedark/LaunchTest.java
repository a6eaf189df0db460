/*
 * Starts MainActivity, takes the glesView it set as content, and gives it a 480x800 surface and
 * one frame. The engine must then have been initialized with the asset base and main.js, sized to
 * the surface, updated with 0.0 and rendered, and rendering must have begun with false.
 */
package com.talsatec.fleetinthedark;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.selmedor.common.glesView;

import glesview.Device;
import glesview.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game: the main activity in Robolectric, one surface and one frame. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launch() {
		// Starts from an empty call record so the contains checks see only this launch.
		Engine.reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		glesView view = (glesView) content.getChildAt(0);

		Device.surface(view, 480, 800);
		Device.frame(view);

		assertTrue(Engine.calls.contains("gvmx.init file:///android_asset/ main.js"));
		assertTrue(Engine.calls.contains("gvmx.screen 480 800"));
		assertTrue(Engine.calls.contains("gvmx.update 0.0"));
		assertTrue(Engine.calls.contains("gvmx.render"));
		assertTrue(Engine.calls.contains("gles.renderBegin false"));
	}
}
