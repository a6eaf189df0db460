/*
 * Exercises the static simpleAudio player under Robolectric: sound effects through its SoundPool
 * and music through its MediaPlayer. Both are read back by reflection on the private static fields
 * soundPool and mediaPlayer. Because that state is static and outlives a test, setup unmutes and
 * resets music volume to 1.0 before each one. Checks come after idle(), because effects such as
 * release only show once the main looper has run.
 */
package com.selmedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Sound effects and music from the app's assets (se.ogg and bgm.ogg among the test assets). */
@RunWith(RobolectricTestRunner.class)
public class SimpleAudioTest {
	private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

	@Before
	public void unmute() {
		// Gives every data source empty media info so the shadow MediaPlayer accepts the asset
		// instead of failing on an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		simpleAudio.mute(false);
		simpleAudio.volumeBGM(1.0);
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static <T> T field(String name) { return ReflectionHelpers.getStaticField(simpleAudio.class, name); }

	private static int plays() {
		SoundPool pool = field("soundPool");
		// Counts the plays recorded in the shadow SoundPool's playedSounds list.
		return ReflectionHelpers.<List<?>>getField(shadowOf(pool), "playedSounds").size();
	}

	@Test
	public void soundEffectsPlayLoadedAssetsWithinTheirLimits() {
		simpleAudio.initialize(assets, 2);
		simpleAudio.loadSE(0, "se");
		simpleAudio.loadSE(1, "missing");
		simpleAudio.loadSE(2, "se");
		simpleAudio.loadSE(128, "se");
		idle();
		// The test expects only id 0 to play: 1 has no asset, and -1, 2 and 128 lie outside the
		// two slots passed to initialize.
		for (int id : new int[] {-1, 0, 1, 2, 128}) {
			simpleAudio.playSE(id);
		}
		assertEquals(1, plays());

		// Muting also blocks effects, so the count stays at 1.
		simpleAudio.mute(true);
		idle();
		simpleAudio.playSE(0);
		assertEquals(1, plays());
	}

	@Test
	public void musicPlaysLoopsPausesAndKeepsItsVolume() {
		simpleAudio.initialize(assets, 1);
		simpleAudio.loadBGM(0, "bgm");
		simpleAudio.loadBGM(1, "missing");
		simpleAudio.playBGM(0, true);
		// Playing the missing track afterwards leaves the first track playing and looping.
		simpleAudio.playBGM(1, false);
		idle();
		MediaPlayer player = field("mediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		simpleAudio.pauseBGM();
		idle();
		assertFalse(player.isPlaying());
		simpleAudio.startBGM();
		idle();
		assertTrue(player.isPlaying());

		// volumeBGM clamps 1.5 to 1.0.
		simpleAudio.volumeBGM(1.5);
		idle();
		assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0);
		simpleAudio.volumeBGM(-0.2);
		// Mute forces the output to 0, and a volume set while muted is kept, so unmuting restores
		// 0.4 rather than the earlier values.
		simpleAudio.volumeBGM(0.4);
		simpleAudio.mute(true);
		idle();
		assertEquals(0.0f, shadowOf(player).getLeftVolume(), 0);
		simpleAudio.volumeBGM(0.4);
		idle();
		assertEquals(0.0f, shadowOf(player).getLeftVolume(), 0);
		simpleAudio.mute(false);
		idle();
		assertEquals(0.4f, shadowOf(player).getRightVolume(), 0);

		simpleAudio.stopBGM();
		idle();
		assertFalse(player.isPlaying());
		// After stop, playing again creates a new MediaPlayer, and its looping follows the new
		// false flag.
		simpleAudio.playBGM(0, false);
		idle();
		assertFalse(field("mediaPlayer") == player);
		assertFalse(((MediaPlayer) field("mediaPlayer")).isLooping());
	}

	@Test
	public void releaseFreesTheSoundPoolAndThePlayer() {
		simpleAudio.initialize(assets, 1);
		simpleAudio.loadBGM(0, "bgm");
		simpleAudio.playBGM(0, true);
		idle();
		SoundPool pool = field("soundPool");
		MediaPlayer player = field("mediaPlayer");

		simpleAudio.release();
		// release leaves the player in the field until the looper runs; after idle the player is
		// in END, the field is null and the SoundPool's mState reads 0.
		assertSame(player, field("mediaPlayer"));
		idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(null, field("mediaPlayer"));
		assertEquals(0, (int) ReflectionHelpers.getField(pool, "mState"));
	}
}
