package glesview;

import android.app.Activity;

import com.selmedor.common.glesView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's GL: Robolectric has no EGL, so glesView's GL thread never draws. A
 * caller plays the device's part: it creates the surface and draws frames with a GL10 that does
 * nothing.
 */
public final class Device {
	public static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

	private Device() {}

	/** A glesView as the content of a started activity. */
	public static glesView view() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		glesView view = new glesView(activity);
		activity.setContentView(view);
		return view;
	}

	public static void surface(glesView view, int width, int height) {
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, width, height);
	}

	public static void frame(glesView view) {
		view.onDrawFrame(gl);
	}
}
