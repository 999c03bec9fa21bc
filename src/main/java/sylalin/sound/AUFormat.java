/*
 * Turns double samples into mu-law bytes: it packs them as signed 16-bit big-endian PCM, then lets
 * javax.sound convert to ULAW.
 */
package sylalin.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The AU sound format: 8000 Hz mono 8-bit mu-law.
 */
public class AUFormat {
    private static final int CLIP = 32635;

    /**
     * Encodes 8000 Hz mono samples in the 16-bit range as mu-law bytes; none for null. Samples
     * are clipped to +-32635, the largest that mu-law holds.
     */
    public static byte[] PCM2AU(double[] samples) throws IOException {
	if (samples == null)
	    return new byte[0];
	// Two bytes per sample, high byte first, matching the big-endian format below.
	byte[] pcm = new byte[samples.length * 2];
	for (int i = 0; i < samples.length; i++) {
	    int s = (int) Math.max(-CLIP, Math.min(CLIP, Math.round(samples[i])));
	    pcm[2 * i] = (byte) (s >> 8);
	    pcm[2 * i + 1] = (byte) s;
	}
	AudioFormat format = new AudioFormat(8000, 16, 1, true, true);
	AudioInputStream ulaw = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW,
		new AudioInputStream(new ByteArrayInputStream(pcm), format, samples.length));
	ByteArrayOutputStream out = new ByteArrayOutputStream(samples.length);
	byte[] buffer = new byte[4096];
	// read returns -1 at the end, which ends the loop.
	for (int n; (n = ulaw.read(buffer)) > 0;)
	    out.write(buffer, 0, n);
	return out.toByteArray();
    }
}
