/*
 * Static native entry points into the playback engine. The layer calls init, screen, restore and
 * deviceLost from surface events, loadSwf and the load-queue methods while loading, and update,
 * getEvent, touch and render while playing.
 */
package com.selmedor.tweenc;

public class tweenNativeBridge {
	public static native void		init();
	public static native void		quit();
	public static native void		screen(int x, int y);
	public static native void		prepare();
	public static native void		render();
	public static native void		update(double diff);
	public static native boolean	loadSwf(byte[] data, String optionJson, int maxBufferSize);
	public static native void		gc();

	public static native String[]	getEvent();
	public static native void		releaseSwf();
	public static native int		countLoadQueue();
	public static native String		getLoadQueue(int idx);
	public static native boolean	setLoadedData(String url, byte[] data);
	
	/**
	 * The layer passes state 0 for down, 1 for move and 2 for up.
	 */
	public static native void		touch(float x, float y, int state);
	
	public static native boolean	isTransparent();
	public static native boolean	isReady();
	public static native void		restore();
	public static native void		deviceLost();
}
