/*
 * Natives only append to Engine.calls; update drops its diff, loadSwf only checks that data is
 * non-empty, getLoadQueue gives null past the end, and setLoadedData removes its URL from
 * Engine.tweenLoadQueue.
 */
package glesview;

import static glesview.Engine.record;

import com.selmedor.tweenc.tweenNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the SWF player tween in the native library "glesview": records, and sends out Engine.tweenEvents and Engine.tweenLoadQueue. */
@Implements(value = tweenNativeBridge.class, isInAndroidSdk = false)
public class ShadowTweenNativeBridge {
	@Implementation protected static void init() { record("tween.init"); }
	@Implementation protected static void quit() { record("tween.quit"); }
	@Implementation protected static void screen(int x, int y) { record("tween.screen", x, y); }
	@Implementation protected static void prepare() { record("tween.prepare"); }
	@Implementation protected static void render() { record("tween.render"); }
	@Implementation protected static void update(double diff) { record("tween.update"); }
	@Implementation protected static boolean loadSwf(byte[] data, String optionJson, int maxBufferSize) {
		record("tween.loadSwf", optionJson, maxBufferSize);
		return data != null && data.length > 0;
	}
	@Implementation protected static void gc() { record("tween.gc"); }
	@Implementation protected static String[] getEvent() { return Engine.tweenEvents.poll(); }
	@Implementation protected static void releaseSwf() { record("tween.releaseSwf"); }
	@Implementation protected static int countLoadQueue() { return Engine.tweenLoadQueue.size(); }
	@Implementation protected static String getLoadQueue(int idx) { return idx < Engine.tweenLoadQueue.size() ? Engine.tweenLoadQueue.get(idx) : null; }
	@Implementation protected static boolean setLoadedData(String url, byte[] data) { record("tween.setLoadedData", url, data); return Engine.tweenLoadQueue.remove(url); }
	@Implementation protected static void touch(float x, float y, int state) { record("tween.touch", x, y, state); }
	@Implementation protected static void restore() { record("tween.restore"); }
	@Implementation protected static void deviceLost() { record("tween.deviceLost"); }
}
