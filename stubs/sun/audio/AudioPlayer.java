/*
 Stand-in for the JDK 8 internal sun.audio.AudioPlayer, which Java 17 lacks:
 plays an AudioStream on the default sound device without blocking the caller.
 */
package sun.audio;

import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

public class AudioPlayer {

  public static final AudioPlayer player = new AudioPlayer();

  /**
   * Unlike the JDK class, which takes any InputStream.
   */
  public void start(final AudioStream stream) throws IOException,
      LineUnavailableException {
    // the clip holds all the samples once open, so the stream is closed then
    try (AudioInputStream audio = stream.audio) {
      final Clip clip = AudioSystem.getClip();
      // closing the clip once it stops flushes the sound and frees the device
      clip.addLineListener(e -> {
        if (e.getType() == LineEvent.Type.STOP) {
          clip.close();
        }
      });
      clip.open(audio);
      clip.start();
    }
  }
}
