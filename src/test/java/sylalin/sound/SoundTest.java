/*
 * Checks the viewer's sound path: a 16-bit PCM WAV written here is loaded through a
 * SylaLinCanvas's resource loader and must come back as mu-law bytes that decode close to the
 * original samples, then play, loop and stop without error. A cut-short or non-PCM WAV must give
 * no clip, and the PCM to mu-law encoder must clamp loud input and return an empty array for null.
 * Decoding converts mu-law back to 16-bit PCM through javax.sound.sampled.
 */
package sylalin.sound;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import sun.audio.AudioDataStream;
import sylalin.core.SylaLinCanvas;

public class SoundTest {

    /** A WAV file of 16-bit mono samples at 8000 Hz. */
    private static File wav(short[] samples) throws Exception {
	File file = File.createTempFile("clip", ".wav");
	file.deleteOnExit();
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bytes);
	out.writeBytes("RIFF");
	// The RIFF size counts the 36 header bytes after this field plus 2 per sample; fields are
	// little-endian, hence reverseBytes around DataOutputStream's big-endian writes.
	out.writeInt(Integer.reverseBytes(36 + 2 * samples.length));
	out.writeBytes("WAVEfmt ");
	out.writeInt(Integer.reverseBytes(16));
	// Format 1, PCM, then 1 channel; the byte rate 16000 is 8000 Hz times 2 bytes, block align 2,
	// 16 bits.
	out.writeShort(Short.reverseBytes((short) 1));
	out.writeShort(Short.reverseBytes((short) 1));
	out.writeInt(Integer.reverseBytes(8000));
	out.writeInt(Integer.reverseBytes(16000));
	out.writeShort(Short.reverseBytes((short) 2));
	out.writeShort(Short.reverseBytes((short) 16));
	out.writeBytes("data");
	out.writeInt(Integer.reverseBytes(2 * samples.length));
	for (short s : samples)
	    out.writeShort(Short.reverseBytes(s));
	FileOutputStream f = new FileOutputStream(file);
	f.write(bytes.toByteArray());
	f.close();
	return file;
    }

    private static short[] decode(InputStream ulaw, int count) throws Exception {
	// Wraps the raw bytes as count one-byte mu-law frames at 8000 Hz and asks for signed
	// big-endian 16-bit PCM.
	AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, true),
		new AudioInputStream(ulaw, new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false), count));
	byte[] b = new byte[2 * count];
	int n = 0;
	// One read may return fewer bytes, so this loops until the buffer is full or the stream ends.
	for (int r; n < b.length && (r = pcm.read(b, n, b.length - n)) > 0;)
	    n += r;
	short[] s = new short[n / 2];
	// Big-endian pairs: the high byte shifted up, the low byte masked so its sign does not spread.
	for (int i = 0; i < s.length; i++)
	    s[i] = (short) (b[2 * i] << 8 | b[2 * i + 1] & 0xff);
	return s;
    }

    @Test
    public void wavClipLoadsThroughTheViewerAsMuLawAndPlays() throws Exception {
	short[] samples = new short[800];
	// 800 samples, a tenth of a second of a 440 Hz sine at amplitude 20000.
	for (int i = 0; i < samples.length; i++)
	    samples[i] = (short) (20000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
	WavAudioClip loaded = (WavAudioClip) load(wav(samples));
	short[] back = decode(new AudioDataStream(loaded.data), samples.length);
	assertEquals(samples.length, back.length);
	// mu-law is logarithmic, so the allowed error grows with the sample: 32 plus 4 percent, e.g.
	// 832 at 20000.
	for (int i = 0; i < samples.length; i++)
	    assertEquals(samples[i], back[i], 32 + Math.abs(samples[i]) * 0.04);

	loaded.play();
	loaded.loop();
	loaded.stop();
    }

    /** The clip of a file, loaded through a viewer. */
    private static java.applet.AudioClip load(File file) throws Exception {
	SylaLinCanvas viewer = new SylaLinCanvas();
	ViewerSoundClip clip = new ViewerSoundClip(viewer, file.toURI().toURL());
	// start queues the load; the loop waits up to 200 times 10 ms, and the loader must be idle
	// before getClip is read.
	clip.start();
	for (int i = 0; i < 200 && viewer.getResourceLoader().isLoading(); i++)
	    Thread.sleep(10);
	assertFalse(viewer.getResourceLoader().isLoading());
	return clip.getClip();
    }

    @Test
    public void wavCutShortOrNotPcmGivesNoClip() throws Exception {
	byte[] bytes = java.nio.file.Files.readAllBytes(wav(new short[800]).toPath());
	File file = File.createTempFile("clip", ".wav");
	file.deleteOnExit();
	// A copy cut to 100 bytes ends inside the sample data, which must give no clip.
	java.nio.file.Files.write(file.toPath(), java.util.Arrays.copyOf(bytes, 100));
	assertNull(load(file));
	// format 3, floating point
	bytes[20] = 3;
	java.nio.file.Files.write(file.toPath(), bytes);
	assertNull(load(file));
    }

    @Test
    public void muLawClampsAndEmptyInputGivesNoBytes() throws Exception {
	assertEquals(0, AUFormat.PCM2AU(null).length);
	// 1e6 and -1e6 lie far outside the 16-bit range and must decode near full scale; 0 must decode
	// within 8 of zero.
	byte[] loud = AUFormat.PCM2AU(new double[] { 1e6, -1e6, 0 });
	short[] back = decode(new ByteArrayInputStream(loud), 3);
	assertTrue(back[0] > 30000 && back[1] < -30000 && Math.abs(back[2]) < 8);
    }
}
