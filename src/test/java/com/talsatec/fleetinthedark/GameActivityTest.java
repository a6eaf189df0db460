/*
 * Runs the app's MainActivity, subclassed as Hooked to record its hook methods, through a
 * Robolectric lifecycle. It checks the engine glue of its base class. Touches and keys reach gvmx
 * entries in Engine.calls. Messages the engine emits in a frame reach hooks after the main looper
 * idles. Music follows pause, resume, screen, unlock and ringer broadcasts. The surface is lost on
 * pause, restored when created again, and shut down on destroy. Each test resets Engine, builds a
 * resumed activity and gives its glesView a 480x800 surface.
 */
package com.talsatec.fleetinthedark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selmedor.common.Recorder;
import com.selmedor.common.glesView;
import com.selmedor.common.simpleAudio;

import glesview.Device;
import glesview.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The game activity's jobs, through the app's own activity with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/** The app's activity with the base class's hooks recorded. */
	public static class Hooked extends MainActivity {
		/**
		 * Each hook call appended as "<hook> <args>", fields joined by "|".
		 */
		final List<String> hooks = new ArrayList<String>();
		@Override public void trackEvent(String category, String event, String label, Long value) {
			hooks.add("track " + category + "|" + event + "|" + label + "|" + value);
		}
		@Override public void openRanking(String name) { hooks.add("openranking " + name); }
		@Override public void postRanking(String name, String score) { hooks.add("postranking " + name + "|" + score); }
		@Override public void openAd(String url) { hooks.add("openad " + url); }
	}

	private ActivityController<Hooked> controller;
	private Hooked activity;
	private glesView view;

	@Before
	public void start() {
		Engine.reset();
		controller = Robolectric.buildActivity(Hooked.class).setup();
		activity = controller.get();
		// The glesView is found as the first child of the content frame, where MainActivity placed
		// it.
		view = (glesView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Device.surface(view, 480, 800);
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Iterates over an array copy of Engine.calls, keeping in order the entries that start with
	 * prefix.
	 */
	private static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String call : Engine.calls.toArray(new String[0])) {
			if (call.startsWith(prefix)) { found.add(call); }
		}
		return found;
	}

	@Test
	public void touchesReachTheEngine() {
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// DOWN, MOVE and UP are consumed and reach the engine as actions 0, 1 and 2.
		for (int action : actions) {
			assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0)));
		}
		// CANCEL produces no gvmx.touch entry, as the expected list shows.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 20, 0));
		assertEquals(Arrays.asList("gvmx.touch 10.0 20.0 0", "gvmx.touch 10.0 20.0 1", "gvmx.touch 10.0 20.0 2"),
				calls("gvmx.touch"));
	}

	@Test
	public void keysReachTheEngineAndOnlyVolumeKeysGetDefaultHandling() {
		// Back goes to the engine on both down and up and is consumed, so the activity does not
		// finish.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Volume keys still reach the engine, but onKeyDown and onKeyUp return false, leaving
		// volume to the system; codes 4, 29, 24 and 25 are Back, A, Volume Up and Volume Down.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(Arrays.asList("gvmx.key 4 true", "gvmx.key 4 false", "gvmx.key 29 true", "gvmx.key 24 true",
				"gvmx.key 25 false"), calls("gvmx.key"));
	}

	@Test
	public void engineMessagesOfOneFrameReachTheirHooksInOrder() {
		// Fields are tab-separated: missing track fields become empty with value 0, a non-numeric
		// value becomes 0, and postranking without a score reaches no hook.
		String[][] messages = {{"track", "ui\ttap\tstart\t5"}, {"track", "ui"}, {"track", "ui\ttap\tstart\tmany"},
				{"openranking", "board"}, {"postranking", "ace\t900"}, {"postranking", "ace"},
				{"openad", "http://ad.example/1"}, {"quit", ""}};
		Collections.addAll(Engine.gvmxMessages, messages);
		Device.frame(view);
		// Nothing runs during the frame itself; hooks and the finish from "quit" happen once the
		// main looper idles.
		assertFalse(activity.isFinishing());
		idle();
		assertEquals(Arrays.asList("track ui|tap|start|5", "track ui|||0", "track ui|tap|start|0",
				"openranking board", "postranking ace|900", "openad http://ad.example/1"), activity.hooks);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openDeveloperStartsTheMarketOrElseTheWebPage() {
		Engine.gvmxMessages.add(new String[] {"opendeveloper", "maker"});
		Device.frame(view);
		idle();
		// First the market search URI is started.
		assertEquals("market://search?q=pub:maker", shadowOf(activity).getNextStartedActivity().getDataString());

		String web = "http://play.google.com/store/apps/developer?id=maker";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checking on, the market intent finds no handler, so opendeveloper falls
		// back to the web page that now resolves.
		shadowOf(activity.getApplication()).checkActivities(true);
		Engine.gvmxMessages.add(new String[] {"opendeveloper", "maker"});
		Device.frame(view);
		idle();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void evalAndEnvironmentReachTheEngine() {
		// Eval and environment values reach the engine only after idle.
		activity.gvmEval("score = 1");
		activity.gvmSystemEnvBoolean("sound", true);
		idle();
		assertTrue(Engine.calls.contains("gvmx.eval score = 1"));
		assertTrue(Engine.calls.contains("gvmx.setEnvBoolean sound true"));
	}

	/**
	 * Sends the broadcast, idles, and reports whether music is playing.
	 */
	private boolean playsAfter(Intent broadcast) {
		activity.sendBroadcast(broadcast);
		idle();
		return ReflectionHelpers.<MediaPlayer>getStaticField(simpleAudio.class, "mediaPlayer").isPlaying();
	}

	private static Intent ringer(int mode) {
		return new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode);
	}

	@Test
	public void soundPlaysOnlyWhileResumedScreenOnUnlockedAndNotOnVibrate() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		simpleAudio.loadBGM(0, "bgm");
		simpleAudio.playBGM(0, true);
		idle();
		MediaPlayer player = ReflectionHelpers.getStaticField(simpleAudio.class, "mediaPlayer");
		assertTrue(player.isPlaying());

		// Pausing the activity stops music and resuming restarts it.
		controller.pause();
		idle();
		assertFalse(player.isPlaying());
		controller.resume();
		idle();
		assertTrue(player.isPlaying());

		// Screen off stops music and screen on alone does not restart it; only user present does.
		// Vibrate mode stops it and normal mode restarts it.
		assertFalse(playsAfter(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertFalse(playsAfter(new Intent(Intent.ACTION_SCREEN_ON)));
		assertTrue(playsAfter(new Intent(Intent.ACTION_USER_PRESENT)));
		assertFalse(playsAfter(ringer(AudioManager.RINGER_MODE_VIBRATE)));
		assertTrue(playsAfter(ringer(AudioManager.RINGER_MODE_NORMAL)));

		// Music paused by the game stays paused through a pause/resume cycle.
		simpleAudio.pauseBGM();
		controller.pause().resume();
		idle();
		assertFalse(player.isPlaying());
	}

	@Test
	public void surfaceIsLostOnPauseRestoredWhenCreatedAgainAndEndedOnDestroy() {
		List<String> log = new ArrayList<String>();
		view.addView(new Recorder("layer", log));
		int[] restored = {0};
		// Counts calls of the registered restore notification.
		view.registNotification(() -> restored[0]++);

		Device.surface(view, 480, 800);
		// The notification runs on this re-creation but not again after pause.
		assertEquals(1, restored[0]);
		controller.pause();
		Device.surface(view, 480, 800);
		assertEquals(1, restored[0]);
		// A layer added after the surface exists hears created, attached, restore and changed;
		// pausing gives lost, and the next surface gives restore and changed again.
		assertEquals(Arrays.asList("layer created", "layer attached", "layer restore", "layer changed 480x800",
				"layer lost", "layer restore", "layer changed 480x800"), log);
		assertEquals(2, calls("gvmx.restore").size());
		assertEquals(5, calls("gles.restore").size());

		// Stopping and destroying quits gvmx, and gles.quit is the last call.
		controller.stop().destroy();
		assertTrue(Engine.calls.contains("gvmx.quit"));
		assertEquals("gles.quit", Engine.calls.get(Engine.calls.size() - 1));
	}
}
