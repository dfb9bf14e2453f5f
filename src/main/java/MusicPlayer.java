import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time, with a priority that decides whether a new track cuts off the
 * current one.
 */
public class MusicPlayer
  implements SoundListener
{
  private int currentPriority = 0;
  
  static int trackCount = 5;
  /**
   * All priorities are 0, so a new track never stops the one that is playing.
   */
  byte[] priorities = { 0, 0, 0, 0, 0 };
  
  Player[] players = new Player[trackCount];
  
  int currentTrack = 0;
  

  public void onEnd() {}
  
  public void soundStateChanged(Sound sound, int state) {}
  

  public void onSoundEvent(int type, int code) {}
  

  private synchronized void sync(int op) {}
  
  public void stopPlaying()
  {
    try {
      players[currentTrack].stop();
    } catch (Exception e) {}
    currentPriority = 0;
  }
  
  /**
   * Nothing plays unless the first option flag, the sound setting, is on.
   */
  public void playTrack(int trackId) { if (KungFu.optionFlags[0]) {
      try {
        if (priorities[trackId] > currentPriority) {
          players[currentTrack].stop();
        }
        players[trackId].start();
        currentTrack = trackId;
        currentPriority = priorities[trackId];
      } catch (Exception e) {
        currentPriority = 0;
      }
    } }
  
  public void loadPlayers()
  {
    try {
      for (int i = 0; i < trackCount; i++) {
        // Tracks are read from resources named "/0" through "/4".
        InputStream iis = getClass().getResourceAsStream("/" + i);
        players[i] = Manager.createPlayer(iis, "audio/midi");
        players[i].setLoopCount(1);
        players[i].prefetch();
        players[i].realize();
        iis.close();
      }
    } catch (Exception e) {
      // One failed track stops loading, and later slots stay null; playTrack then fails and resets
      // the priority.
      System.gc();
    }
    System.gc();
  }
  
  public MusicPlayer() { loadPlayers();
    // Starts high so a lower priority track cannot cut in until stopPlaying or a failure resets
    // the priority to 0.
    currentPriority = 10;
  }
}
