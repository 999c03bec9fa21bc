/*
 * Stand-in for the JDK's former sun.audio.ContinuousAudioDataStream: the bytes of an AudioData,
 * starting over at the end, so that it plays in a loop.
 */
package sun.audio;

public class ContinuousAudioDataStream extends AudioDataStream {
    public ContinuousAudioDataStream(AudioData data) {
	super(data);
    }

    public synchronized int read() {
	if (available() == 0)
	    reset();
	return super.read();
    }

    public synchronized int read(byte[] b, int off, int len) {
	if (available() == 0)
	    reset();
	return super.read(b, off, len);
    }
}
