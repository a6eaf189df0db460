/*
 * Natives only append to Engine.calls, init dropping its Context and AssetManager; touch always
 * returns true, and peekMessage drains Engine.gvmxMessages.
 */
package glesview;

import static glesview.Engine.record;

import android.content.Context;
import android.content.res.AssetManager;

import com.selmedor.gvm.gvmxNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the script engine gvmx in the native library "glesview": records, and sends out Engine.gvmxMessages. */
@Implements(value = gvmxNativeBridge.class, isInAndroidSdk = false)
public class ShadowGvmxNativeBridge {
	@Implementation protected static void init(Context ctx, AssetManager as, String baseurl, String entryjs) { record("gvmx.init", baseurl, entryjs); }
	@Implementation protected static void screen(int width, int height) { record("gvmx.screen", width, height); }
	@Implementation protected static void restore() { record("gvmx.restore"); }
	@Implementation protected static void quit() { record("gvmx.quit"); }
	@Implementation protected static void update(double timeSlice) { record("gvmx.update", timeSlice); }
	@Implementation protected static void render() { record("gvmx.render"); }
	@Implementation protected static boolean touch(float x, float y, int action) { record("gvmx.touch", x, y, action); return true; }
	@Implementation protected static boolean peekMessage(StringBuilder sbms, StringBuilder sbval) {
		String[] message = Engine.gvmxMessages.poll();
		if (message == null) { return false; }
		sbms.append(message[0]);
		sbval.append(message[1]);
		return true;
	}
	@Implementation protected static void setEnvBoolean(String name, boolean val) { record("gvmx.setEnvBoolean", name, val); }
	@Implementation protected static void eval(String exp) { record("gvmx.eval", exp); }
	@Implementation protected static void key(int kcode, boolean isdwn) { record("gvmx.key", kcode, isdwn); }
}
