/*
 * Stand-in for the JDK's former sun.audio.AudioPlayer, on javax.sound.sampled: start plays an
 * AudioDataStream (8000 Hz mono mu-law) on a line of its own until it ends or stop is called.
 * Without a sound device it stays silent.
 */
package sun.audio;

import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {
    public static final AudioPlayer player = new AudioPlayer();

    private static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);

    private final Set playing = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap()));

    public void start(final InputStream stream) {
	playing.add(stream);
	Thread thread = new Thread("audio") {
	    public void run() {
		try {
		    AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
			    new AudioInputStream(stream, ULAW, AudioSystem.NOT_SPECIFIED));
		    SourceDataLine line = AudioSystem.getSourceDataLine(pcm.getFormat());
		    line.open(pcm.getFormat());
		    line.start();
		    byte[] buffer = new byte[1600];
		    for (int n; playing.contains(stream) && (n = pcm.read(buffer)) > 0;)
			line.write(buffer, 0, n);
		    line.drain();
		    line.close();
		} catch (Exception e) {
		    // no sound device: silent
		} finally {
		    playing.remove(stream);
		}
	    }
	};
	thread.setDaemon(true);
	thread.start();
    }

    public void stop(InputStream stream) {
	playing.remove(stream);
    }
}
