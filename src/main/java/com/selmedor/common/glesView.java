/*
 * Hosts an OpenGL ES surface that draws a stack of Layer objects over the views beneath it, and
 * hands frame setup, screen sizing and context restore to native functions from the glesview
 * library. The render thread calls onSurfaceCreated, onSurfaceChanged and onDrawFrame, while the
 * UI thread adds layers, forwards touches and pauses; all of them share m_layers under m_lock. On
 * the first surface the native init runs and each layer gets onSurfaceCreated; on a later surface
 * the native restore runs and layers get onSurfaceRestore, after which the registered Notification
 * may be told. Layers draw in list order and receive touches in reverse order.
 */
package com.selmedor.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own Renderer, so the GL callbacks below run on the GLSurfaceView render thread.
 */
public class glesView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Native frame bracket: renderBegin takes the transparency flag before any layer draws, and
	 * renderEnd runs after the last one.
	 */
	private static native void renderBegin(boolean transparency);
	private static native void renderEnd();

	/**
	 * Gives native code the new surface size; called on each size change, before restore.
	 */
	private static native void screen(int width,int height);
	/**
	 * init runs once for the first surface; restore runs on each later surface and on each size
	 * change; quit runs from onDestroy.
	 */
	private static native void init();
	private static native void restore();
	private static native void quit();
	/**
	 * Read in initialize, before any EGL setup, to choose between a GLES 2.0 and a 1.x context.
	 */
	private static native float getGLESVersion();
    private static native void ndkRegistFont(String fontName, boolean italic, boolean bold, Typeface font);


    //--interface---------------------------------------------------------------

    public interface Layer {
        /**
         * Callbacks a layer gets from this view; surface and draw callbacks come on the render
         * thread, the others on the caller's thread, and all arrive while m_lock is held.
         */
        void onAttached(glesView parent);
        void onDestroy();
        void onSurfaceCreated();
        void onSurfaceChanged(GL10 gl, int width, int height);
        void onSurfaceLost();
        void onSurfaceRestore();
        /**
         * Return true to consume the touch; layers later in the list are asked first, and the
         * search stops at the first true.
         */
        boolean onTouchEvent(MotionEvent event);
        void onDrawFrame(GL10 gl);
    }


    //--interface---------------------------------------------------------------

    public interface Notification {
        /**
         * Called on the render thread after a lost context is rebuilt, and only when m_enable was
         * still set.
         */
        void notifyRestore();
    }

    //--member------------------------------------------------------------------
    private Object m_lock = new Object();
    /**
     * Draw order: index 0 draws first, so later layers paint over earlier ones.
     */
    private ArrayList<Layer> m_layers = new ArrayList<Layer>();

    /**
     * Read at every frame and passed to renderBegin.
     */
    private boolean m_transparency = true;
    /**
     * Set once after the first native init; every later surface creation takes the restore path
     * instead.
     */
    private boolean m_isinit = false;
    /**
     * True from a finished onSurfaceCreated until onPause or detach; it gates notifyRestore.
     */
    private boolean m_enable = false;
    private boolean m_gles20 = false;
    private Notification m_notify = null;


    //--initalize---------------------------------------------------------------

    static {
        // Loaded before any constructor runs, because initialize calls the native version query.
        System.loadLibrary("glesview");
    }

    public glesView(Context context) {
        super(context);
        initialize();
    }

    public glesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public glesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        float glesver = getGLESVersion();
        // A version of 2.0 or higher asks for a GLES 2 context, otherwise the default 1.x context
        // is used; these EGL settings must come before setRenderer, as GLSurfaceView requires.
        m_gles20 = glesver >= 2.0;
        if (m_gles20) {
            Log.i("ysl", "GLES2.0");
            setEGLContextClientVersion(2);
        } else {
            Log.i("ysl", "GLES1.x");
        }
        // Asks for RGBA 8888 with a 16-bit depth buffer and no stencil; together with the
        // translucent holder format and top Z order, the alpha channel lets GL content show over
        // other views.
        setEGLConfigChooser(8, 8, 8, 8,16,0);
        setRenderer(this);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);   //透過
        setZOrderOnTop(true);
    }

    public void registNotification(Notification notify) {
        m_notify = notify;
    }

    public void addView(Layer subview) {
        synchronized (m_lock) {
            m_layers.add(subview);
            // A layer added after the first init gets onSurfaceCreated at once, so it does not
            // miss the setup the others got.
            if (m_isinit) {
                subview.onSurfaceCreated();
            }
            subview.onAttached(this);
        }
    }

    public void removeView(Layer subview) {
        synchronized (m_lock) {
            // Removal does not call onDestroy on the layer.
            m_layers.remove(subview);
        }
    }

    public void setTransparency(boolean transparency) {
        // Takes effect at the next frame on the render thread.
        m_transparency = transparency;
    }

    public boolean getEnable() {
        return m_enable;
    }

    /**
     * Layers are destroyed before the native quit. The list is cleared afterwards, under the
     * lock.
     */
    public void onDestroy() {
        synchronized (m_lock) {
            int i = 0;
            for (i = 0; i < m_layers.size(); i++) {
                m_layers.get(i).onDestroy();
            }
            // quit runs while the lock is held, so no frame, resize or surface callback can
            // interleave with teardown.
            quit();
            m_layers.clear();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With m_enable false, the next onSurfaceCreated restores without calling notifyRestore.
        m_enable = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        m_enable = false;
        // Layers hear onSurfaceLost after super.onPause has paused the render thread.
        synchronized (m_lock) {
            int i = 0;
            for (i = 0; i < m_layers.size(); i++) {
                m_layers.get(i).onSurfaceLost();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs, but its result is ignored; only the layers decide the return
        // value.
        super.onTouchEvent(event);

        synchronized (m_lock) {
            int i = 0;
            // Walks from the top layer down, so the layer drawn last gets the first chance to
            // consume the event.
            for (i = m_layers.size() - 1; i >= 0; i--) {
                if (m_layers.get(i).onTouchEvent(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    //--render------------------------------------------------------------------
	
	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (m_lock) {
			// The lock is held for the whole frame, so the layer list cannot change mid-frame.
			renderBegin(m_transparency);

            int i = 0;
            for (i = 0; i < m_layers.size(); i++) {
                m_layers.get(i).onDrawFrame(gl);
            }

            renderEnd();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        synchronized (m_lock) {
			// Native state is resized and restored before the layers see the change.
			screen(width,height);
			restore();
            for (int i = 0; i < m_layers.size(); i++) {
                m_layers.get(i).onSurfaceChanged(gl, width, height);
            }
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		synchronized (m_lock) {
            // The GLES 2 path sets only cull, depth and blend state; both paths end with standard
            // source-alpha blending and no depth test.
            if (m_gles20) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                gl.glDisable(GL10.GL_DITHER);
                gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                        GL10.GL_FASTEST);

                gl.glClearColor(0, 0, 0, 0);

                gl.glDisable(GL10.GL_CULL_FACE);
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glShadeModel(GL10.GL_FLAT);
            }

			// m_isinit stays true across surface losses, so a rebuilt context takes this branch.
			if (m_isinit) {
                // restore
				restore();
				
                for (int i = 0; i < m_layers.size(); i++) {
                    m_layers.get(i).onSurfaceRestore();
                }

                // m_enable is false here when onPause or a detach came first, and then the
                // notification is skipped.
                if (m_enable && m_notify != null) {
                    m_notify.notifyRestore();
                }
			} else {
                // initialize
				init();
				
                for (int i = 0; i < m_layers.size(); i++) {
					m_layers.get(i).onSurfaceCreated();
				}

				m_isinit = true;
			}
			
			m_enable = true;
		}
	}


    //--resource----------------------------------------------------------------

    public void registFont(final String fontName, final boolean italic, final boolean bold, final Typeface font) {
        // Queued to the render thread, so native font registration runs with the GL context
        // current and never during a frame.
        queueEvent(new Runnable() {
            public void run() {
                synchronized (m_lock) {
                    ndkRegistFont(fontName, italic, bold, font);
                }
            }
        });
    }
}
