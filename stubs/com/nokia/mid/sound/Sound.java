// Stand-in for the handset's Nokia tone player, a device: it keeps the tune it is given and tells
// its listener when it plays and when it stops, a short while after play, as the tune would end.
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	/** The tune last handed to init or the constructor. */
	public byte[] tune;
	private int state = SOUND_STOPPED;
	private SoundListener listener;
	private Timer timer;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		tune = data;
	}

	public void setSoundListener(SoundListener soundListener)
	{
		listener = soundListener;
	}

	public synchronized void play(int loop)
	{
		stop();
		setState(SOUND_PLAYING);
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				Sound.this.stop();
			}
		}, 10L * (tune == null ? 0 : tune.length));
	}

	public synchronized void stop()
	{
		if (timer != null)
			timer.cancel();
		timer = null;
		if (state == SOUND_PLAYING)
			setState(SOUND_STOPPED);
	}

	public void release()
	{
		stop();
		tune = null;
	}

	private void setState(int newState)
	{
		state = newState;
		if (listener != null)
			listener.soundStateChanged(this, newState);
	}
}
