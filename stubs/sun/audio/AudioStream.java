/*
 Stand-in for the JDK 8 internal sun.audio.AudioStream, which Java 17 lacks:
 reads the sound file's header and hands on to javax.sound.sampled.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Unlike the JDK class, not an InputStream.
 */
public class AudioStream {

  final AudioInputStream audio;

  public AudioStream(final InputStream in) throws IOException,
      UnsupportedAudioFileException {
    audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
  }
}
