/*
 * Parses the URL's WAV data into 8000-per-second samples, closing the stream even on failure, then
 * converts them with AUFormat.PCM2AU into playable AudioData.
 */
package sylalin.sound;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sun.audio.AudioData;

class WavAudioClip extends AudioClipBase {
    public void load(URL url) throws IOException {
      WAVFormat original = new WAVFormat();
      InputStream in = url.openStream();
      try {
        original.read(in);
      } finally {
        in.close();
      }
      data = new AudioData(AUFormat.PCM2AU(original.getMono8000PerSecond()));
    }
}
