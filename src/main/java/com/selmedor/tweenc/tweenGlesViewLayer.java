/*
 * Drives a native playback engine from an OpenGL view layer. Loading fetches the main data through
 * the URI observer and hands it to the engine on the GL thread. It then requests each entry of the
 * engine's load queue one at a time until the queue is empty, after which the engine is prepared
 * and playback starts. While playing, a handler task ticks the engine about every 16 ms, drains
 * its queued events and turns them into URI requests on the thread that built the layer. Every
 * engine call is made while holding one shared lock, since calls arrive from that thread, the GL
 * thread and observer callbacks.
 */
package com.selmedor.tweenc;

import android.app.Activity;
import android.app.ActivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.selmedor.common.glesView;
import com.selmedor.common.uriObserver;

import java.io.UnsupportedEncodingException;

import javax.microedition.khronos.opengles.GL10;

public class tweenGlesViewLayer implements glesView.Layer, uriObserver.Listener {
	public static final String URI_SCHEME = "tween";
	
    private final Handler handler;
    private String optionJson			= null;
    /**
     * Holds up to 32 event arrays drained in one tick; a non-null slot 0 means a dispatch is still
     * pending, so later ticks skip draining until the posted runnable clears every slot.
     */
    private String[][] asyncEvents		= new String[32][];
    private volatile boolean 	isPlay	= false;
    private tweenGlesViewLayer self	= null;
    private glesView view			= null;
	private Object lock				= new Object();
	/**
	 * Memory held back from the engine: loadSwfData passes available memory minus this amount as
	 * the buffer limit, so 200 MB available gives 120 MB.
	 */
	private long baseMemory			= 80 * 1024 * 1024;
	private int freeMemory			= 0;
	private boolean enableLog		= false;
	private uriObserver observer	= null;
	/**
	 * URL of the pending main request; responceUri matches against it to tell the main data apart
	 * from load-queue responses, and clears it once matched.
	 */
	private String initRequestUrl	= null;
	/**
	 * Time of the previous tick, so each update receives only the elapsed interval.
	 */
	private long crntTime			= 0;
	private String notificationUrl	= null;
	
	public tweenGlesViewLayer(){
		handler = new Handler();

		init();		
	}

	public void setBaseMemory(long mem) {
		baseMemory = mem;
	}
	
	public void setNotificationUrl(final String url) {
		notificationUrl = url;
	}

	/**
	 * Reports a state as a type query parameter, e.g. url?type=start, and does nothing until both
	 * an observer and a notification URL are set.
	 */
	private void notification(String type){
		if (observer == null)
			return;

		if (notificationUrl == null)
			return;

		observer.sendUri(notificationUrl + "?type="+type, null);
	}
	
	private void loge(String mes){
		if (!enableLog)
			return;
		
		Log.e("tweenc", mes);
	}

	private void logd(String mes){
	}

	private void init() {
		logd("init tweenView");
		self 			= this;
		isPlay 			= false;

		for (int i=0; i < asyncEvents.length; i++) {
			asyncEvents[i] = null;
		}
	}
	
	/**
	 * Ignored while already playing; otherwise resets the clock so the first delta starts now, and
	 * schedules the first tick 16 ms out (1000/60 in integer math).
	 */
	public void start() {
		if (!isPlay){
			notification("start");
			isPlay = true;
			crntTime = System.currentTimeMillis();
			handler.postDelayed(updateTask, 1000/60);
		}		
	}
	
	public void stop() {
		if(isPlay){
			isPlay = false;
			// Removing the queued tick ends the loop, and the isPlay check inside the task covers
			// a tick already dequeued.
			handler.removeCallbacks(updateTask);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		if(isPlay){
			synchronized (lock) {
				// Maps the action to the engine's touch state: 0 down, 1 move, 2 up. Other actions
				// are ignored, but the event is still reported as consumed while playing.
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tweenNativeBridge.touch(e.getX(), e.getY(), 0);
					break;

				case MotionEvent.ACTION_UP:
					tweenNativeBridge.touch(e.getX(), e.getY(), 2);
					break;

				case MotionEvent.ACTION_MOVE:
					tweenNativeBridge.touch(e.getX(), e.getY(), 1);
					break;
				}			
			}
		}		

		return isPlay;
	}
	
	/**
	 * Releases the loaded content only when playing, so an idle layer is left untouched.
	 */
	private void loadPrepare() {
		if(isPlay){
			stop();
			synchronized (lock) {
				tweenNativeBridge.releaseSwf();
			}
		}
	}

	private final Runnable updateTask = new Runnable() {
        public void run() {
			if (!isPlay)
				return;

        	synchronized (lock) {
        		long nowtime = System.currentTimeMillis();
        		// For example, a tick 20 ms after the previous one passes 0.02 seconds to the
        		// engine.
        		long diftime = nowtime - crntTime;
        		crntTime = nowtime;
				tweenNativeBridge.update(0.001 * diftime);

				final int asyncApiMax = asyncEvents.length;
				if (asyncEvents[0] == null) {
					int eid = 0;
					String[] event = null;
					// Stops at 32 events, at a null result or at an empty array; anything left
					// stays in the engine for a later tick.
					while( eid < asyncApiMax && (event = tweenNativeBridge.getEvent()) != null && event.length > 0) {
						asyncEvents[eid] = event;
						eid++;
					}
					if (eid > 0) {
						// Dispatch is posted so observer calls run after this tick returns; it
						// takes the same lock and clears all slots when done.
						handler.post(new Runnable() {
							@Override
							public void run() {
								synchronized(lock) {
									for(int eid = 0; eid < asyncEvents.length; eid++){
										String[] event = asyncEvents[eid];
										if (event == null)
											continue;

										// GETURL events are laid out as type, url, method, then
										// key/value pairs.
										if(event[0].equals("FSCOMMAND") && event.length > 1){
											observer.sendUri("fscommand://" + event[1], null);
										}else if(event[0].equals("GETURL") && event.length > 2){
											// With more than four elements, pairs from index 3
											// become an encoded query, so GETURL, u, GET, a, 1, b,
											// 2 sends u?a=1&b=2. Any method other than GET sends
											// the query as a UTF-8 body to the bare URL.
											if (event.length > 4) {
												// build the query string from key/value pairs
												String query = "";
												for(int idx = 3; idx+1 < event.length; idx+=2) {
													if (idx > 3)
														query += "&";
													query += Uri.encode(event[idx]) + "=" + Uri.encode(event[idx+1]);
												}
												if (event[2].equals("GET")) {
													observer.sendUri(event[1]+"?"+query, null);
												} else {
													try {
														observer.sendUri(event[1], query.getBytes("UTF-8"));
													} catch (UnsupportedEncodingException e) {
														e.printStackTrace();
													}
												}
											} else {
												observer.sendUri(event[1], null);
											}
										}else if(event[0].equals("JAVASCRIPT") && event.length > 1){
											observer.sendUri("javascript:" + event[1], null);
										}else if(event[0].equals("DOWNLOADREQUEST") && event.length > 1){
										
											// A download request makes the layer request the next
											// load-queue entry.
											processLoadQueue();
										}else{
											notification("error");
											loge("Event Error : " + event[0]);
										}
									}
									for(int idx = 0; idx < asyncApiMax; idx++)
										asyncEvents[idx] = null;
								}
							}
						});
					}
				}

				// The next tick is queued only when playback was on at entry, keeping the loop at
				// roughly 60 Hz.
				handler.postDelayed(updateTask, 1000/60);
			}
        }
	};
	
	/**
	 * Advances loading one step: while the engine has queued URLs, only entry 0 is requested, and
	 * its response reaches responceUri, which leads back here. Once the queue is empty and
	 * playback is off, the engine is prepared on the GL thread and start is posted back to the
	 * handler.
	 */
	private void processLoadQueue(){
		synchronized (lock) {
			int countLoadQueue = tweenNativeBridge.countLoadQueue();
			if(countLoadQueue > 0){
				String url;
				if ((url = tweenNativeBridge.getLoadQueue(0)) != null)
					observer.requestUri(this, url, null);
			}
			else if(!isPlay && view != null){
				view.queueEvent(new Runnable() {
					public void run() {
						synchronized (lock) {
							tweenNativeBridge.prepare();
							// A disabled view makes the engine treat its device as lost right
							// after preparing.
							if (!view.getEnable())
								tweenNativeBridge.deviceLost();
							// From here isActive depends on isPlay alone.
							optionJson = null;
							handler.post(new Runnable() {
								public void run() {
									self.start();
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Only starts the request; the result arrives in responceUri, which recognizes it through
	 * initRequestUrl.
	 */
	public boolean loadSwfUrl(String url, String option) {
		optionJson = option;

		notification("loading");
		initRequestUrl = url;

		observer.requestUri(this, url, null);
		return true;
	}


	/**
	 * Derives the engine's buffer limit from system memory, releases any playing content, then
	 * loads on the GL thread; on success the load queue is processed.
	 */
	public boolean loadSwfData(final byte[] data, final String option){
		optionJson = option;

		// メモリサイズチェック
		ActivityManager activityManager = (ActivityManager)view.getContext().getSystemService(Activity.ACTIVITY_SERVICE);  
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();  
		activityManager.getMemoryInfo(memoryInfo);  
		if (memoryInfo.lowMemory) {
			freeMemory = 0;
		} else {
			// Clamped to int range; low memory, or availability at or below baseMemory, gives 0.
			if (memoryInfo.availMem - baseMemory > Integer.MAX_VALUE)
				freeMemory = Integer.MAX_VALUE;
			else if (memoryInfo.availMem > baseMemory)
				freeMemory = (int)(memoryInfo.availMem - baseMemory);
			else
				freeMemory = 0;
		}
		if (memoryInfo.availMem < baseMemory)
			System.gc();

		loadPrepare();
		view.queueEvent(new Runnable() {
			public void run() {
				synchronized (lock) {
					if(tweenNativeBridge.loadSwf(data, optionJson, freeMemory))
						processLoadQueue();
					else {
						Log.e("tweenc", "load error");
						notification("error");
					}
				}
			}
		});
		return true;
	}
	
	public boolean quitSwf() {
		synchronized (lock) {
			if (isPlay) {
				stop();
			}
			tweenNativeBridge.releaseSwf();
			return true;
		}
	}

	public void gc() {
		synchronized (lock) {
			tweenNativeBridge.gc();
		}
	}

	/**
	 * True while playing, or while a load started with non-null options has not yet reached
	 * prepare.
	 */
	public boolean isActive() {
		return isPlay || optionJson != null;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (lock) {
			if (isPlay)
				tweenNativeBridge.render();
		}
	}

	@Override
	public void onSurfaceCreated() {
		synchronized (lock) {
			tweenNativeBridge.init();
		}
	}

	@Override
	public void onSurfaceRestore() {
		synchronized (lock) {
			tweenNativeBridge.restore();
		}
	}

	@Override
	public void onSurfaceLost() {
		synchronized (lock) {
			tweenNativeBridge.deviceLost();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		synchronized (lock) {
			tweenNativeBridge.screen(w, h);
		}
	}
	
	@Override
	public void onDestroy() {
		// Releases content, shuts the engine down and resets the fields. Observer and view are
		// dropped, so later loads need setObserver and onAttached again.
		quitSwf();

		synchronized (lock) {
			tweenNativeBridge.quit();

			for (int i=0; i < asyncEvents.length; i++) {
				asyncEvents[i] = null;
			}
			self 			= this;
			isPlay 			= false;
			optionJson		= null;
			view			= null;
			freeMemory		= 0;
			enableLog		= false;
			observer		= null;
			initRequestUrl	= null;
			crntTime		= 0;
			notificationUrl	= null;
		}
	}

	@Override
	public void onAttached(glesView view) {
		this.view = view;
	}

	@Override
	public int recvUri(String uri, byte[] bytes) {
		Uri ur = Uri.parse(uri);
		if (URI_SCHEME.equals(ur.getScheme())) {
			String host = ur.getHost();
			if (host != null) {
				if (host.equals("open")) {
					String dlurl = ur.getQueryParameter("url");
					if (dlurl != null) {
						quitSwf();
						loadSwfUrl(dlurl, null);
						return 200;
					}
				} else if (host.equals("close")) {
					quitSwf();
					return 200;
				}
			}
		}

		Log.e("tween", "recvUri error : " + uri);
		notification("error");
		return 400;
	}

	@Override
	public boolean responceUri(final int requestId, final String requestUri, int code, final byte[] data) {
		// for initial load data
		if (initRequestUrl != null && initRequestUrl.equals(requestUri)) {
			initRequestUrl = null;
			// Any other response for the main URL releases playing content and then fails in the
			// check below.
			if (code/100 == 2 && data != null)
				return loadSwfData(data, optionJson);
			loadPrepare();
		}
		
		// Remaining responses answer load-queue requests; code/100 == 2 accepts 200 through 299.
		if (code/100 != 2 || data == null || view == null) {
			Log.e("tweenc", "responceUri : setLoadedData error : " + requestUri + "code:" + code);
			notification("error");
			return false;
		}
		view.queueEvent(new Runnable() {
			public void run() {
				synchronized (lock) {
					// Once stored, the next queue entry is requested from the handler thread.
					if(tweenNativeBridge.setLoadedData(requestUri, data)){
						handler.post(new Runnable() {
							public void run() {
								processLoadQueue();
							}
						});
					}else {
						Log.e("tweenc", "responceUri : setLoadedData failed : " + requestUri);
					}
				}
			}
		});
		return true;
	}

	@Override
	public void setObserver(uriObserver observer) {
		this.observer = observer;
	}
}
