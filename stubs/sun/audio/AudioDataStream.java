/*
 * Stand-in for the JDK's former sun.audio.AudioDataStream: the bytes of an AudioData, read once.
 */
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {
    final AudioData data;

    public AudioDataStream(AudioData data) {
	super(data.buffer);
	this.data = data;
    }
}
