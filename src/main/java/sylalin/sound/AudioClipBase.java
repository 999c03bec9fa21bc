/*
 * Plays the AudioData that a subclass's load fills in through the shared sun.audio player, once or
 * looping. Only the latest stream is kept, so each start stops the previous stream and finalize
 * stops and closes the last one.
 */
package sylalin.sound;

import java.applet.AudioClip;
import java.io.IOException;
import java.net.URL;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.ContinuousAudioDataStream;

public abstract class AudioClipBase implements AudioClip {
    protected AudioData data;
    private AudioDataStream stream;

    static int instances = 0;

    public void stop() {
	if (stream != null)
	    AudioPlayer.player.stop(stream);
    }

    public void play() {
	if (data != null)	
	    startStream(new AudioDataStream(data));
    }

    /**
     * The old stream is stopped but not closed before its reference is replaced.
     */
    private void startStream(AudioDataStream stream) {
	stop();
	this.stream = stream;
	AudioPlayer.player.start(stream);
    }

    public void loop() {
	if (data != null)
	    startStream(new ContinuousAudioDataStream(data));
    }

    abstract public void load(URL url) throws IOException;

    protected void finalize() {
	if (stream != null) {
	    stop();
	    try {
		stream.close();	
	    } catch (IOException e) {
	    }
	}
    }  
}
