/*
 * Serves as both a glesView layer and a uriObserver listener. Every callback appends "<name>
 * <event>" to a list shared by several recorders, so tests can assert the exact order across them.
 */
package com.selmedor.common;

import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A layer and a URI listener that write what reaches them into a shared log. */
public class Recorder implements glesView.Layer, uriObserver.Listener {
	private final String name;
	private final List<String> log;
	/**
	 * Returned by onTouchEvent; tests flip it to see where touch dispatch stops.
	 */
	public boolean consumes = false;
	/**
	 * Status that recvUri returns, 200 unless a test sets another.
	 */
	public int code = 200;
	/**
	 * Holds what setObserver last received; tests check it is set on registration and null after
	 * removal.
	 */
	public uriObserver observer = null;

	public Recorder(String name, List<String> log) {
		this.name = name;
		this.log = log;
	}

	private void add(String event) { log.add(name + " " + event); }

	@Override public void onAttached(glesView parent) { add("attached"); }
	@Override public void onDestroy() { add("destroy"); }
	@Override public void onSurfaceCreated() { add("created"); }
	@Override public void onSurfaceChanged(GL10 gl, int width, int height) { add("changed " + width + "x" + height); }
	@Override public void onSurfaceLost() { add("lost"); }
	@Override public void onSurfaceRestore() { add("restore"); }
	@Override public boolean onTouchEvent(MotionEvent event) { add("touch"); return consumes; }
	@Override public void onDrawFrame(GL10 gl) { add("draw"); }

	@Override public void setObserver(uriObserver observer) { this.observer = observer; }
	@Override public int recvUri(String uri, byte[] param) {
		add(uri + (param == null ? "" : " " + new String(param, StandardCharsets.UTF_8)));
		return code;
	}
	@Override public boolean responceUri(int id, String uri, int responce, byte[] data) {
		// Logs "<name> <id> <uri> <status>" plus the body when there is one, and always reports
		// the response handled.
		add(id + " " + uri + " " + responce + (data == null ? "" : " " + new String(data, StandardCharsets.UTF_8)));
		return true;
	}
}
