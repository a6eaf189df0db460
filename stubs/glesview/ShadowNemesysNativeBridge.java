/*
 * Natives only append to Engine.calls; update drops its time slice, touch and recvUriScheme always
 * return true, and setData and getData share Engine.nemesysData, so an unset path gives null.
 */
package glesview;

import static glesview.Engine.record;

import com.selmedor.nemesys.nemesysNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the view engine nemesys in the native library "glesview": records, keeps its data, and sends out Engine.nemesysSends. */
@Implements(value = nemesysNativeBridge.class, isInAndroidSdk = false)
public class ShadowNemesysNativeBridge {
	@Implementation protected static void init() { record("nemesys.init"); }
	@Implementation protected static void screen(int width, int height) { record("nemesys.screen", width, height); }
	@Implementation protected static void restore() { record("nemesys.restore"); }
	@Implementation protected static void quit() { record("nemesys.quit"); }
	@Implementation protected static void update(double timeSlice) { record("nemesys.update"); }
	@Implementation protected static void render() { record("nemesys.render"); }
	@Implementation protected static boolean touch(float x, float y, int action) { record("nemesys.touch", x, y, action); return true; }
	@Implementation protected static void gc() { record("nemesys.gc"); }
	@Implementation protected static void openView(String path) { record("nemesys.openView", path); }
	@Implementation protected static void execAction(String action) { record("nemesys.execAction", action); }
	@Implementation protected static void eval(String script) { record("nemesys.eval", script); }
	@Implementation protected static void setData(String path, String value) { record("nemesys.setData", path, value); Engine.nemesysData.put(path, value); }
	@Implementation protected static String getData(String path) { return Engine.nemesysData.get(path); }
	@Implementation protected static String sendUriScheme() { return Engine.nemesysSends.poll(); }
	@Implementation protected static boolean recvUriScheme(String uri, int code, byte[] data) { record("nemesys.recvUriScheme", uri, code, data); return true; }
}
