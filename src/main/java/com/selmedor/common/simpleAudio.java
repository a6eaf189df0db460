/*
 * Static audio helper: short effects play through a SoundPool indexed by slot, and one background
 * track at a time plays through a MediaPlayer, each read from an asset whose name gets an .ogg
 * suffix. initialize must run first to create the pool and keep the asset manager. Nearly every
 * call posts its work to a Handler on the thread that loaded the class, so shared state changes on
 * one thread in posting order; playSE is the exception and runs on the caller's thread. Mute and
 * volume are kept in fields and applied to each new player.
 */
package com.selmedor.common;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

public class simpleAudio {

	/**
	 * 外部からのnewを許可しない
	 */
	private simpleAudio(){};
	
	private static SoundPool soundPool;
	private static MediaPlayer mediaPlayer;
	private static AssetManager assetMan;
	/**
	 * streamMax is the pool's stream limit and also caps load attempts; streamNum counts the
	 * loadSE calls that got past that cap.
	 */
	private static int streamMax;
	private static int streamNum;
	/**
	 * Slot counts; indices outside 0..MAXSE-1 or 0..MAXBGM-1 are ignored.
	 */
	private static int MAXSE = 128;
	private static int MAXBGM = 16;
	private static Boolean isMute = false;
	private static Boolean isDeviceEnable = false;
	/**
	 * True while a track is meant to be playing; setDevicePause reads it to decide whether to
	 * resume.
	 */
	private static Boolean isPlay = false;
	private static float volume = 1.0f;
	private static int SElist[] = new int[MAXSE];
	private static String BGMlist[] = new String[MAXBGM];
    /**
     * Bound to the looper of the thread that loads the class; that thread runs every posted task.
     */
    private static Handler handler = new Handler();

	public static void initialize(AssetManager assetManager, int maxSE)
	{
		streamMax = maxSE;
		streamNum = 0;
		soundPool = new SoundPool(streamMax,AudioManager.STREAM_MUSIC,0);
		mediaPlayer = null;

		// -1 marks an effect slot with nothing loaded, and playSE skips it.
		for (int i=0;i<MAXSE;i++)
		{
			SElist[i] = -1;
		}
		for (int i=0;i<MAXBGM;i++)
		{
			BGMlist[i] = null;
		}

		assetMan = assetManager;
		isDeviceEnable = true;
	}
	
	public static void release()
	{
        // Runs on the handler thread after every task posted before it.
        handler.post(new Runnable()
		{
			public void run()
			{
				if (soundPool != null) { soundPool.release(); }
				if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
			}
		});
	}

    public static void setDevicePause(final boolean enabled)
    {
        handler.post(new Runnable() {
            public void run() {
                // A repeated call with the same state does nothing; only a change pauses or
                // resumes.
                if (isDeviceEnable != enabled)
                {
                    isDeviceEnable = enabled;
                    // isPlay is left unchanged here, so a track paused by the device is still
                    // marked playing and restarts on the next enable.
                    if (isPlay && mediaPlayer != null)
                    {
                        try
                        {
                            if (isDeviceEnable)
                            {
                                // unpause
                                mediaPlayer.start();
                            }
                            else
                            {
                                // pause
                                if (mediaPlayer.isPlaying())
                                {
                                    mediaPlayer.pause();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
    }
	
	public static void loadSE(final int index,final String fileName)
	{

        // Bounds are checked before posting; the load itself runs on the handler thread.
        if ((index >= 0) && (index<MAXSE))
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// With maxSE 4, the fifth loadSE logs an error and its slot keeps -1.
					if (streamNum < streamMax)
					{
						streamNum++;
						
						try {
							AssetFileDescriptor fd = assetMan.openFd(fileName + ".ogg");
							// The slot stores the SoundPool sound id, not the file name.
							SElist[index] = soundPool.load(fd,1);
							fd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else
					{
						Log.e("ysl","loadSE maximum over:" + index + ":" + fileName);
					}
				}
			});
		}
	}
	
	public static void playSE(int id)
	{
		if ((id >= 0) && (id<MAXSE))
		{
			// The volume field does not apply to effects; only isMute silences them, and they play
			// at full volume with priority 0 and no loop.
			if (! isMute)
			{
				if (SElist[id] >= 0)
				{
					try
					{
						soundPool.play(SElist[id], 1.0f,1.0f, 0, 0, 0.0f);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	public static void loadBGM(final int index,final String fileName)
	{
        handler.post(new Runnable()
		{
			public void run()
			{
				if ((index >= 0)&&(index<MAXBGM))
				{
					// Only the asset name is stored; the file is opened again on each playBGM.
					BGMlist[index] = fileName + ".ogg";
				}
			}
		});
	}
	
	public static void playBGM(final int index,final boolean looping)
	{
        handler.post(new Runnable()
		{
			public void run()
			{
				if ((index >= 0)&&(index<MAXBGM))
				{
					if (BGMlist[index] != null)
					{
						try
						{
							// The asset is opened before the old player stops, so a missing file
							// throws here and leaves the current track playing.
							AssetFileDescriptor afd = assetMan.openFd(BGMlist[index]);

							if (mediaPlayer != null)
							{
								mediaPlayer.stop();
								mediaPlayer.release();
							}

							mediaPlayer = new MediaPlayer();
							mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
							afd.close();
							// prepare runs synchronously on the handler thread before start.
							mediaPlayer.prepare();

							// Values come from the stored fields, so a mute or volume set before
							// this call applies to the new track.
							if (isMute)
							{
								mediaPlayer.setVolume(0.0f,0.0f);
							}
							else
							{
								mediaPlayer.setVolume(volume,volume);
							}
							mediaPlayer.setLooping(looping);
							mediaPlayer.start();
							isPlay = true;
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	public static void stopBGM()
	{
        handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if (mediaPlayer != null)
					{
						if (mediaPlayer.isPlaying())
						{
							mediaPlayer.stop();
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// Cleared even when there is no player or stop threw.
				isPlay = false;
			}
		});
	}

	public static void pauseBGM()
	{
        handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if (mediaPlayer != null)
					{
						if (mediaPlayer.isPlaying())
						{
							mediaPlayer.pause();
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				isPlay = false;
			}
		});
	}
	
	public static void startBGM()
	{
        handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if (mediaPlayer != null)
					{
						mediaPlayer.start();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// Set even when no player exists.
				isPlay = true;
			}
		});
	}
	
	public static void volumeBGM(final double value)
	{
        handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					// Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. The value is kept
					// while muted and reaches the player on unmute.
					volume = (float)value;
					if (volume < 0.0f)
					{
						volume = 0.0f;	
					}
					if (volume > 1.0f)
					{
						volume = 1.0f;	
					}
						
					if ((mediaPlayer != null) && (! isMute))
					{
						mediaPlayer.setVolume(volume,volume);
					}					
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	public static void mute(final boolean onoff)
	{
        handler.post(new Runnable() 
		{
			public void run() 
			{
				// The flag is stored before the player is touched, so a later playBGM or playSE
				// sees it even if setVolume throws.
				isMute = onoff;
				try 
				{
					if (mediaPlayer != null)
					{
						if (isMute)
						{
							mediaPlayer.setVolume(0.0f,0.0f);
						}
						else
						{
							mediaPlayer.setVolume(volume,volume);
						}
					}
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		    });
	}

}
