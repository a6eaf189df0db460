/*
 * Static native entry points for the view engine, with no state held in Java. sendUriScheme
 * returns one queued outgoing URI per call and null when none remain; the layer polls it every
 * frame until it gets null.
 */
package com.selmedor.nemesys;

public class nemesysNativeBridge
{
	public static native void init ();
	public static native void screen (int width, int height);
	public static native void restore ();
	public static native void quit ();
	public static native void update (double timeSlice);
	public static native void render ();
	public static native boolean touch (float x, float y, int action);
	public static native void gc ();
	public static native void openView (String path);
	public static native void execAction (String action);
	public static native void eval (String script);
	public static native void setData (String path, String value);
	public static native String getData (String path);
	public static native void postUriScheme (String uri);
	public static native String sendUriScheme ();
	public static native boolean recvUriScheme (String uri, int code, byte[] data);
}
