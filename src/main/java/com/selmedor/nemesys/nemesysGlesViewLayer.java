/*
 * Runs a native view engine in a GL layer and routes "nemesys:" URIs between that engine and a
 * uriObserver. Native init waits for onSurfaceCreated, which also replays a URL that loadUrl
 * stored earlier and starts play. Each frame while playing: update by elapsed seconds, collect the
 * URIs the engine wants sent, pass them to the main thread through recvUrlList and recvUri, then
 * render. A "load" URI asks the observer to fetch a URL and records it in requests; responceUri
 * matches the reply, queues it to the engine on the view, and emits loading and loaded
 * notifications as the pending set fills and empties.
 */
package com.selmedor.nemesys;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.selmedor.common.glesView;
import com.selmedor.common.uriObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class nemesysGlesViewLayer implements glesView.Layer, uriObserver.Listener {

	public static final String	URI_SCHEME		= "nemesys";
	/**
	 * Created with the constructing thread's looper, so the layer must be built on a thread that
	 * has one.
	 */
	private final Handler		handler			= new Handler();
	/**
	 * Volatile because onTouchEvent reads it without taking the lock.
	 */
	private volatile boolean	isPlay			= false;
	private boolean				isJniInit		= false;
	private boolean				isLoading		= false;
	private glesView			view			= null;
	private String				initUrl			= null;
	private Object				lock			= new Object();
	private uriObserver			observer		= null;
	private long				updatetime		= 0;
	private String				notificationUrl	= null;
	/**
	 * Maps each fetched URL to the "nemesys:" URI that asked for it; a repeat of the same URL
	 * replaces the earlier entry, so only one reply is delivered.
	 */
	private Map<String, String>	requests		= new HashMap<String, String>();
	
	private void init () { isPlay = false; }
	public	nemesysGlesViewLayer () { init(); }
	
	//--------------------------------------------------------------------------------------------------------------
	//...java api --------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public void start () {
		if (isPlay == false) {
			isPlay = true;
			// Resetting the clock stops the first frame after a restart from getting the whole
			// paused time: after 10 seconds stopped, the slice would otherwise be about 10.
			updatetime = System.currentTimeMillis();
		}
	}
	public void stop () { if (isPlay) { isPlay = false; } }
	public void gc () { synchronized (lock) { nemesysNativeBridge.gc(); } }
	public void execAction (String act) { synchronized (lock) { nemesysNativeBridge.execAction(act); } }
	public void eval (String script) { synchronized (lock) { nemesysNativeBridge.eval(script); } }
	public void setData (String path, String value) { synchronized (lock) { nemesysNativeBridge.setData(path, value); } }
	public String getData (String path) { synchronized (lock) { return nemesysNativeBridge.getData(path); } }
	public boolean checkObserver () { return (observer != null); }
	public void setNotificationUrl (String url) { notificationUrl = url; }
	private void notification (final String type) {
		if (observer != null && notificationUrl != null) {
			if (Thread.currentThread().equals(Looper.getMainLooper().getThread()) == true) {
				observer.sendUri(notificationUrl + "?type=" + type, null);
			} else {
				handler.post(new Runnable() { @Override public void run() {
					observer.sendUri(notificationUrl + "?type=" + type, null);
				}});
			}
		}
	}
	/**
	 * Fires only on edges: two loads give one "loading"; the first reply sends nothing, and the
	 * second, emptying the map, sends "loaded".
	 */
	private void loadingStateNotification () {
		if (requests.isEmpty() == false && isLoading == false) {
			isLoading = true;
			notification("loading");
		} else if (requests.isEmpty() == true && isLoading == true) {
			isLoading = false;
			notification("loaded");
		}
	}
	
	//--------------------------------------------------------------------------------------------------------------
	//...nemesys jni api -------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	@Override public boolean onTouchEvent (final MotionEvent event) {
		boolean r = false;
		if (isPlay == true) {
			synchronized (lock) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: r = nemesysNativeBridge.touch(event.getX(), event.getY(), 0); break;
					case MotionEvent.ACTION_MOVE: r = nemesysNativeBridge.touch(event.getX(), event.getY(), 1); break;
					case MotionEvent.ACTION_UP:   r = nemesysNativeBridge.touch(event.getX(), event.getY(), 2); break;
					default: break;
				}
			}
		}
		return r;
	}
	public boolean quit () {
		synchronized (lock) {
			// Native quit runs only while playing, and stop clears isPlay first.
			if (isPlay == true) { stop(); nemesysNativeBridge.quit(); }
		}
		return true;
	}
	public void recvUrlList (final ArrayList<String> sends) {
		// The list is new for each frame and not touched after posting, so the main thread reads
		// it alone.
		handler.post(new Runnable() { @Override public void run() {
			for (int i = 0; i < sends.size(); ++i) {
				recvUri(sends.get(i), null);
			}
		}});
	}
	
	//--------------------------------------------------------------------------------------------------------------
	//...glesView.Layer implement ----------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void onDrawFrame (GL10 gl) {
		synchronized (lock) {
			if (isPlay) {
				long nowtime = System.currentTimeMillis();
				nemesysNativeBridge.update((nowtime - updatetime) * 0.001);
				updatetime = nowtime;
				if (observer != null) {
					// sendUriScheme is polled until it returns null, and all collected URIs are
					// handed over in one batch.
					ArrayList<String> sends = new ArrayList<String>();
					while (true) {
						String loadUrl = nemesysNativeBridge.sendUriScheme();
						if (loadUrl == null) {
							if (sends.size() > 0) {
								recvUrlList(sends);
							}
							break;
						}
						sends.add(loadUrl);
					}
				}
				nemesysNativeBridge.render();
			}
		}
	}

	@Override
	public void onSurfaceCreated () {
		synchronized (lock) {
			if (isJniInit == false) {
				nemesysNativeBridge.init();
				isJniInit = true;
				// The lock is reentrant and isJniInit is already true, so this nested loadUrl
				// opens the URL at once.
				if (initUrl != null) { loadUrl(initUrl); initUrl = null; }
				start();
			}
		}
	}

	@Override
	public void onSurfaceRestore () {
		synchronized (lock) {
			nemesysNativeBridge.restore();
		}
	}
	@Override
	public void onSurfaceLost (){
		/* hmmmm.. notning.*/
	}

	@Override
	public void onSurfaceChanged (GL10 gl, int width, int height) {
		synchronized (lock) {
			nemesysNativeBridge.screen(width, height);
		}
	}

	@Override
	public void onDestroy () {
		synchronized (lock) {
			// Unlike quit, this calls native quit whether or not the layer is playing, then resets
			// all state so a new surface runs init again.
			stop();
			nemesysNativeBridge.quit();
			isPlay = false;
			isJniInit = false;
			view = null;
			initUrl = null;
			observer = null;
			requests.clear();
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	//...uriObserver.Listener implement ----------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void onAttached (glesView parent) {
		view = parent;
	}
	
	@Override
	public int recvUri (String uri, byte[] data) {
		// 400 is returned when there is no observer, the URI has no host, a load lacks its url or
		// the command is unknown; handled commands give 200, and other schemes return the
		// observer's code.
		int code = 400;
		if (observer != null) {
			Uri ur = Uri.parse(uri);
			String scheme = ur.getScheme();
			if (scheme != null && scheme.equals(nemesysGlesViewLayer.URI_SCHEME)) {
				String host = ur.getHost();
				if (host != null) {
					if (host.equals("load")) {
						String dlurl = ur.getQueryParameter("url");
						if (dlurl != null) {
							// Only a call with no data starts a fetch; with data it is just logged
							// but still answered 200.
							if (data == null) {
								requests.put(dlurl, uri);
								observer.requestUri(this, dlurl, null);
								loadingStateNotification();
							} else {
								Log.e(URI_SCHEME, "recvUri : open/load url progress... : " + uri);
							}
							code = 200;
						} else {
							Log.e(URI_SCHEME, "recvUri : open/load url not founf : " + uri);
						}
					
					} else if (host.equals("close")) {
						// Accepted with no action taken.
						code = 200;
					
					} else if (host.equals("setdata")) {
						code = 200;
						String dpath = ur.getQueryParameter("path");
						String dvalue = ur.getQueryParameter("value");
						if (dpath != null && dvalue != null) {
							setData(dpath, dvalue);
						}
					
					} else if (host.equals("execaction")) {
						code = 200;
						String dact = ur.getQueryParameter("act");
						String devl = ur.getQueryParameter("eval");
						// If both are given, act is run and eval is ignored.
						if (dact != null) {
							execAction(dact);
						} else if (devl != null) {
							eval(devl);
						}
					
					} else {
						Log.e(URI_SCHEME, "recvUri : unknown cmd : [" + host + "] :" + uri);
					}
				} else {
					Log.e(URI_SCHEME, "resvUriScheme : parse error : " + uri);
				}
			} else {
				code = observer.sendUri(uri, data);
			}
		}
		return code;
	}
	
	@Override
	public boolean responceUri (int requestId, String requestUri, final int code, final byte[] data) {
		// The match uses requestUri alone; requestId is not consulted.
		final String uri = requests.get(requestUri);
		if (uri != null) {
			requests.remove(requestUri);
			// Delivery is queued on the view so the engine gets the reply in the view's event
			// order, under the lock; view comes from onAttached.
			view.queueEvent(new Runnable() { @Override public void run() {
				synchronized (lock) {
					// A code of 0 is sent as 200; any other code, such as 404, is passed through.
					nemesysNativeBridge.recvUriScheme(uri, (code == 0) ? 200 : code, data);
				}
			}});
			loadingStateNotification();
			return true;
		}
		Log.e(URI_SCHEME, "responceUri unknoen requestId : " + requestUri);
		return false;
	}

	@Override
	public void setObserver (uriObserver obs) {
		observer = obs;
	}

	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public boolean loadUrl (String url) {
		// http, https and file URLs open in the engine; a "nemesys:" URL goes to the observer; any
		// other scheme, or a missing observer, returns false.
		if (isJniInit) {
			Uri cur = Uri.parse(url);
			String send = null;
			if (cur.getScheme().equals("http") || cur.getScheme().equals("https")
				|| cur.getScheme().equals("file")) {
				synchronized (lock) {
					nemesysNativeBridge.openView(url);
				}
			} else {
				if (cur.getScheme().equals(nemesysGlesViewLayer.URI_SCHEME)) {
					send = url;
				}
				if (send != null && observer != null) {
					observer.sendUri(send, null);
				} else {
					return false;
				}
			}
		} else synchronized (lock) {
			// Before native init the URL is stored and true is returned. onSurfaceCreated replays
			// it. Checked again under the lock, as init may have run meanwhile.
			if (isJniInit) return loadUrl(url);
			initUrl = url;
		}
		return true;
	}
}
