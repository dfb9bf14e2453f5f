import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

// Sound player using a single Nokia Sound instance, re-initialised for each sound

public class SoundPlayer implements SoundListener	
{
	// State variable indicates when sound has finished prior to returning to idle state
	private volatile int state = Sound.SOUND_STOPPED;
	
	private	Sound			player 				= null;
	private volatile int 	currentPriority 	= 0;
	
	static int								soundCount		= 5;		// Sounds available
	
	static byte	[][]					soundData		= new byte[soundCount][];// Array of sound data from files	[]
	int 									soundSizes[]    = {57,43,40,21,18};		// Sound data sizes	[]
	byte 									soundPriorities[]= {3,4,2,4,4};			// Sound priority values []

	// Release player
	public void release()
	{
		player.stop();
		player.release();			
	}	
	
	// State change
	public void soundStateChanged(Sound src, int soundState)	
	{
		if (src == player && soundState == Sound.SOUND_STOPPED)
		{		
			setState(Sound.SOUND_STOPPED);
			
			currentPriority = 0;
		}
	}
	
	private synchronized void setState(int s)
	{
		state = s;
	}
	
	// Stop playback
	public void stop()
	{
		player.stop();
		
		currentPriority = 0;
	}

	// Play specified sound once if its priority is greater than the one currently playing
	public void playIfHigherPriority(int index, int times)
	{
		if (soundPriorities[index] > currentPriority && KungFu.optionFlags[0])
		{
			try
			{
				if (state == Sound.SOUND_PLAYING)
				{						
					player.stop();
				}
	
				player.init(soundData[index], Sound.FORMAT_TONE);
				player.setSoundListener(this);
				player.play(1);
								 
				setState(Sound.SOUND_PLAYING);		
				currentPriority = soundPriorities[index];
			}
			catch (Exception e)
			{
			}
		}
	}

	// Play specified sound
	public void playSound(int index)
	{
		playIfHigherPriority(index, 255);
	}

	// Volume adjustment, does nothing
	public void setVolume(int vol, long duration)
	{
	}
	
	// Load sound data from files
	public void loadSounds()
	{
		InputStream		fileIn	= null;		// Used to load sound data
		
		try
		{
			for (int i = 0; i < soundCount; i++)
			{
				Runtime.getRuntime().gc();
	    		fileIn = getClass().getResourceAsStream("/" + i);
		        soundData[i] = new byte[soundSizes[i]];
		        fileIn.read(soundData[i]);
				fileIn.close();
			}
		}
		catch (Exception e)
		{
		}
	}
		
	// Constructor
	public SoundPlayer()
	{		
		// Load sound data
		loadSounds();

		// Create main player
		player = new Sound(soundData[0], Sound.FORMAT_TONE);
		player.setSoundListener(this);
		
		// Default priority of zero
		currentPriority = 0;
	}
}
