/*
 * Stand-in for the JDK's former sun.audio.AudioData, which current JDKs no longer hold: a sound
 * as 8000 Hz mono 8-bit mu-law bytes.
 */
package sun.audio;

public class AudioData {
    final byte[] buffer;

    public AudioData(byte[] buffer) {
	this.buffer = buffer;
    }
}
