/*
 * Natives only append to Engine.calls; the empty static initializer replaces glesView's own, and
 * getGLESVersion is fixed at 2.0.
 */
package glesview;

import static glesview.Engine.record;

import android.graphics.Typeface;

import com.selmedor.common.glesView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** Stand-in for glesView's natives in the native library "glesview", which it no longer loads. */
@Implements(value = glesView.class, isInAndroidSdk = false)
public class ShadowGlesView extends ShadowGLSurfaceView {
	@Implementation protected static void __staticInitializer__() {}
	@Implementation protected static void renderBegin(boolean transparency) { record("gles.renderBegin", transparency); }
	@Implementation protected static void renderEnd() { record("gles.renderEnd"); }
	@Implementation protected static void screen(int width, int height) { record("gles.screen", width, height); }
	@Implementation protected static void init() { record("gles.init"); }
	@Implementation protected static void restore() { record("gles.restore"); }
	@Implementation protected static void quit() { record("gles.quit"); }
	@Implementation protected static float getGLESVersion() { return 2.0f; }
	@Implementation protected static void ndkRegistFont(String fontName, boolean italic, boolean bold, Typeface font) {
		record("gles.registFont", fontName, italic, bold);
	}
}
