package sylalin.sound;

import java.io.IOException;
import java.net.URL;

import sun.audio.AudioData;

class WavAudioClip extends AudioClipBase {
    public void load(URL url) throws IOException {
      WAVFormat original = new WAVFormat();
      original.read(url.openStream());
      data = new AudioData(AUFormat.PCM2AU(original.getMono8000PerSecond()));
    }
}
