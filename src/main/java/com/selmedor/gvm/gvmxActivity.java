/*
 * Hosts a native script engine inside a GL view, decides when game audio may play, forwards key
 * presses to the engine and turns engine messages into Android actions. A subclass supplies the
 * view and script location through initializeGvm, then overrides the empty hooks such as
 * trackEvent or openRanking. onCreate builds the handler that gvmEval and gvmMessage post to, and
 * onStart registers the receiver that initializeGvm builds, so initializeGvm is expected to run
 * between them. Sound is on only while four flags (resumed, screen on, user present, ringer not
 * vibrate) are all true.
 */
package com.selmedor.gvm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;

import com.selmedor.common.glesView;
import com.selmedor.common.simpleAudio;

public class gvmxActivity extends Activity
{
	/**
	 * The GL view the engine layer is added to; lifecycle calls are passed on to it only when it
	 * is non-null.
	 */
	protected glesView					glview		= null;
	protected gvmxNativeBridge 			gvmx 		= null;
	
	private BroadcastReceiver			receiver	= null;
	private IntentFilter 				filter		= null;
	private Handler						handler		= null;
	
	/**
	 * The last combined sound state applied, so changeSoundStates acts only when the result flips.
	 */
	private Boolean						isSoundOn	= false;
	private Boolean						isResume	= true;
	private Boolean						isScreenOn	= true;
	private Boolean						isPresent	= true;
	private Boolean						isNoSilent	= true;
	
	/**
	 * Called after any one of the four flags changes, from the lifecycle methods and from the
	 * broadcast receiver.
	 */
	private void changeSoundStates ()
	{
		boolean soundOn = isResume && isScreenOn && isPresent && isNoSilent;
		if (isSoundOn != soundOn) {
			isSoundOn = soundOn;
			simpleAudio.setDevicePause(isSoundOn);
			// While sound is on, the hardware volume keys change the music stream; otherwise the
			// system picks the stream.
			if (isSoundOn) { setVolumeControlStream(AudioManager.STREAM_MUSIC); }
			else { setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE); }
		}
	}
	//--------------------------------------------------------------------------------------------------------------
	//...override method -------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public void initializeGvm (	glesView contents, String baseurl, String entryjs, 
								int useSEmax)
	{
		// useSEmax is passed straight to the audio layer along with the asset manager.
		simpleAudio.initialize(getAssets(), useSEmax);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
					int ringer = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
					// Only RINGER_MODE_VIBRATE clears the flag; every other value, including the
					// -1 used when the extra is absent, sets it back to true.
					if (ringer == AudioManager.RINGER_MODE_VIBRATE) { isNoSilent = false; }
					else { isNoSilent = true; }
				} else if (action.equals(Intent.ACTION_SCREEN_ON))  {
					isScreenOn = true;
				} else if (action.equals(Intent.ACTION_SCREEN_OFF))  {
					// Screen off also clears isPresent, so a later ACTION_SCREEN_ON alone does not
					// bring sound back; it returns only after ACTION_USER_PRESENT, when the user
					// unlocks.
					isScreenOn = false;
					isPresent = false;
				} else if (action.equals(Intent.ACTION_USER_PRESENT))  {
					isPresent = true;
				}
				changeSoundStates();
			}
		};

		// The bridge keeps the activity to send engine messages back through gvmMessage, and the
		// application context for native init and assets.
		gvmx = new gvmxNativeBridge(this, this.getApplicationContext(),
									baseurl, entryjs);
		glview = contents;
		glview.setTransparency(false);
		// Once added, the GL view drives the bridge's surface, frame and touch callbacks.
		glview.addView(gvmx);
	}
	/**
	 * Does nothing here; subclasses may override it to record events passed in by the "track"
	 * message.
	 */
	public void trackEvent (String category, String event, String label, Long value) { /*override method*/ }
	public void openAdvertise (String developer) 
	{
		try {
			// The store app's URI is tried first; if no activity handles it, the web page for the
			// same developer is opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developer)));
		} catch (ActivityNotFoundException ex) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/developer?id=" + developer)));
		}
	}
	public void openRanking (String name) { /*override method*/ }
	public void postRanking (String name, String score) { /*override method*/ }
	public void openAd (String url) { /*override method*/ }
	public void gvmQuit () { finish(); }
	
	//--------------------------------------------------------------------------------------------------------------
	//...gvm bridge ------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public void gvmSystemEnvBoolean (String key, boolean val)
	{
		if (gvmx != null) {
			gvmx.setEnvBool(key, val);
		}
	}
	/**
	 * The expression is run later on the handler's thread, and execEval then takes the bridge
	 * lock.
	 */
	public void gvmEval (final String exp)
	{
		handler.post(new Runnable() { @Override public void run () {
			if (gvmx != null) { gvmx.execEval(exp); }
		}});
	}
	/**
	 * The bridge calls this from onDrawFrame while holding its lock; posting moves the dispatch
	 * onto the handler's thread so hooks such as finish or startActivity run outside that lock.
	 */
	public void gvmMessage (final String mes, final String val)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mes.equals("quit")) {
					gvmQuit();
				} else if (mes.equals("track")) {
					// The value is tab separated as category, event, label, number:
					// "ui\tclick\tstart\t5" gives trackEvent("ui", "click", "start", 5); "ui"
					// alone gives ("ui", "", "", 0), and a non-numeric fourth field also gives 0.
					String[] strrec = val.split("\t");
					if (strrec != null && strrec.length > 0) {
						long lval = 0;
						if (strrec.length > 3) {
							try { lval = Long.parseLong(strrec[3]); }
							catch (NumberFormatException e) { }
						}
						trackEvent(strrec[0],
							(strrec.length > 1) ? strrec[1] : "",
							(strrec.length > 2) ? strrec[2] : "",
							lval);
					}
				} else if (mes.equals("opendeveloper")) {
					openAdvertise(val);
				} else if (mes.equals("openranking")) {
					openRanking(val);
				} else if (mes.equals("postranking")) {
					// Expects "name\tscore"; a value with fewer than two fields is dropped.
					String[] strrec = val.split("\t");
					if (strrec != null && strrec.length > 1) {
						postRanking(strrec[0], strrec[1]);
					}
				} else if (mes.equals("openad")) {
					openAd(val);
				}
			}
		});
	}
	
	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The handler binds to the looper of the thread running onCreate, which is where posted
		// engine work runs.
		handler = new Handler();
	}
	@Override
	protected void onStart ()
	{
		super.onStart();
		filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered here and unregistered in onStop, so sound-state updates arrive only while the
		// activity is started.
		registerReceiver(receiver, filter);
	}
	@Override
	protected void onStop ()
	{
		unregisterReceiver(receiver);
		super.onStop();
	}
	@Override
	public void onLowMemory ()
	{
		super.onLowMemory();
	}
	@Override
	protected void onDestroy ()
	{
		if (glview != null) { glview.onDestroy(); }
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		// isResume is cleared before the GL view is paused, so audio is switched off first.
		isResume = false;
		changeSoundStates();
		super.onPause();
		if (glview != null) { glview.onPause(); }
	}
	@Override
	protected void onResume()
	{
		isResume = true;
		changeSoundStates();
		super.onResume();
		if (glview != null) { glview.onResume(); }
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// True lets the menu show, though nothing is added to it.
		return true;
	}
	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Every key is reported to the engine; only volume keys go on to the default handling, so
		// all other keys are consumed here.
		if (gvmx != null) { gvmx.setKeyState(keyCode, true); }
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (gvmx != null) { gvmx.setKeyState(keyCode, false); }
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}
}
