/*
 * Connects a GL view layer to a static native engine: surface, frame, touch and key events become
 * native calls, each made while holding m_lock so calls from the view's callbacks and from the
 * activity do not overlap. On surface creation the engine is initialised with the context, asset
 * manager, base URL and entry script. Each frame first advances the engine by the elapsed seconds,
 * then drains its message queue to the activity's gvmMessage, then renders.
 */
package com.selmedor.gvm;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.MotionEvent;

import com.selmedor.common.glesView;

import javax.microedition.khronos.opengles.GL10;

public class gvmxNativeBridge implements glesView.Layer
{
	private gvmxActivity			m_activity		= null;
	/**
	 * Guards every native call; the activity's setEnvBool, setKeyState and execEval use it too.
	 */
	private Object					m_lock			= new Object();
	/**
	 * Zero means no frame has been drawn yet.
	 */
	private long					m_updatetime	= 0;
	
	private Context					m_ctx			= null;
	/**
	 * Reused buffers that peekMessage fills with a message name and value; each is emptied after
	 * dispatch so the next message starts clean.
	 */
	private StringBuilder			m_mesobj		= new StringBuilder();
	private StringBuilder			m_valobj		= new StringBuilder();
	private String					m_baseurl		= null;
	private String					m_entryjs		= null;
	
	public	gvmxNativeBridge (gvmxActivity act, Context ctx,
								String baseurl, String entryjs) {
		m_activity = act;
		m_ctx = ctx;
		m_baseurl = baseurl;
		m_entryjs = entryjs;
	}
	//--------------------------------------------------------------------------------------------------------------
	//...glesView.Layer implements ---------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	@Override public void onAttached (glesView parent) { /*nop*/ }
	@Override public void onDrawFrame (GL10 gl) {
		synchronized (m_lock) {
			long nowtime = System.currentTimeMillis();
			// Elapsed time is passed in seconds. For example, a 16 ms frame gives 0.016. The first
			// frame gives 0.
			if (m_updatetime == 0) m_updatetime = nowtime;
			update((nowtime - m_updatetime) * 0.001);
			m_updatetime = nowtime;
			while (peekMessage(m_mesobj, m_valobj)) {
				m_activity.gvmMessage(m_mesobj.toString(), m_valobj.toString());
				m_mesobj.delete(0, m_mesobj.length());
				m_valobj.delete(0, m_valobj.length());
			}
			render();
		}
	}
	@Override
	public boolean onTouchEvent (final MotionEvent event)
	{
		synchronized (m_lock) {
			boolean r = false;
			switch (event.getAction()) {
				// Action codes passed to native: 0 down, 1 move, 2 up; any other action returns
				// false with no native call.
				case MotionEvent.ACTION_DOWN: r = touch(event.getX(),event.getY(),0); break;
				case MotionEvent.ACTION_MOVE: r = touch(event.getX(),event.getY(),1); break;
				case MotionEvent.ACTION_UP:   r = touch(event.getX(),event.getY(),2); break;
				default: break;
			}
			return r;
		}
	}
	@Override public void onSurfaceChanged (GL10 gl, int width, int height) {
		synchronized (m_lock) { screen(width, height); }
	}
	@Override public void onSurfaceCreated () {
		synchronized (m_lock) {
			// ctx is the application context supplied by the activity.
			init(m_ctx, m_ctx.getAssets(), m_baseurl, m_entryjs);
		}
	}
	@Override public void onSurfaceRestore () { synchronized (m_lock) { restore(); } }
	@Override public void onSurfaceLost () { /*hmmmm..nothing*/ }
	/**
	 * Shuts the engine down through native quit, under the lock.
	 */
	@Override public void onDestroy () { synchronized (m_lock) { quit(); } }

	
	//--------------------------------------------------------------------------------------------------------------
	//...Gvm API ---------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public void setEnvBool (String name, boolean val)
	{ synchronized(m_lock) { setEnvBoolean(name, val); } }
	/**
	 * Key code and pressed state are forwarded unchanged to native.
	 */
	public void setKeyState (int kcode, boolean isdwn)
	{ synchronized(m_lock) { key(kcode, isdwn); } }
	public void execEval(String exp) { synchronized(m_lock) { eval(exp); } }
	
	//--------------------------------------------------------------------------------------------------------------
	//...Gvm JNI ---------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	private static native void init (Context ctx, AssetManager as, String baseurl, String entryjs);
	private static native void screen (int width, int height);
	private static native void restore ();
	private static native void quit ();
	private static native void update (double timeSlice);
	private static native void render ();
	private static native boolean touch (float x, float y, int action);
	private static native boolean peekMessage (StringBuilder sbms, StringBuilder sbval);
	private static native void setEnvBoolean (String name, boolean val);
	private static native void eval (String exp);
	private static native void key (int kcode, boolean isdwn);
	
}
