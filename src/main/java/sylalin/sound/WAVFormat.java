/*
 * Parses a RIFF/WAVE stream of PCM data into a double array resampled to targetRate samples per
 * second, on a 16-bit scale. read walks the chunks in order. It keeps the channel count, rate and
 * frame size from the fmt chunk and uses them when the data chunk arrives, returning after the
 * first data chunk. getMono8000PerSecond and getDuration report what the last completed read left
 * behind.
 */
package sylalin.sound;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class WAVFormat {
  
	private boolean interpolate = false;//take interpolation or not
	/**
	 * Used both as the BufferedInputStream size and as the cap on the first samples allocation.
	 */
	private int bufferSize = 10000;//size of input-buffer
	private double[] samples = null;
	private int sampleCount; 
	private int targetRate = 8000; 
	
	public WAVFormat() {}
		  
	private static final byte[] riffTag = {'R','I','F','F'};
	private static final byte[] waveTag = {'W','A','V','E'};
	private static final byte[] fmtTag  = {'f','m','t',' '};
	private static final byte[] dataTag = {'d','a','t','a'};
	
	private static final short PCM_FORMAT = 1;
	
	private byte[] audioBytes = null;
    
	public void read(InputStream in) throws IOException {
		
		byte[] _tag = new byte[4];
        int len;
        short channels = 0, bytesPerSample = 0;
        int sampleRate = 0;
	    try {
		    audioBytes = null;
	    	BufferedInputStream bis = new BufferedInputStream(in, bufferSize);
			DataInputStream inStream = new DataInputStream(bis);
		
			// RIFF tag
			inStream.readFully(_tag);
		    // A tag mismatch or a short read ends in IOException; the RIFF length read next is
		    // never checked.
		    if (!sameTag(_tag,riffTag)) throw new IOException();
			// length of WAV file
			len = readInt(inStream);
			// WAVE tag
			inStream.readFully(_tag);
			if (!sameTag(_tag,waveTag))  throw new IOException();
		
		    // Runs until a data chunk returns or the stream ends, which readFully reports as
		    // EOFException.
		    do {
		    	inStream.readFully(_tag);
				len = readInt(inStream);
				if (sameTag(_tag,fmtTag)) {
			      // check format
			      if (readShort(inStream) != PCM_FORMAT) throw new IOException();
			      channels = readShort(inStream);
			      sampleRate = readInt(inStream);   // save the sample rate
			      readInt(inStream);
			      // In the WAV fmt layout this is the block align, so 16-bit stereo gives 4 and
			      // each read takes a whole frame.
			      bytesPerSample = readShort(inStream);
			      readShort(inStream);
			      // skip any extra format bytes beyond the 16 read above
			      if (len > 16) inStream.skipBytes(len - 16);
			      
			    }  else if (sameTag(_tag,dataTag)) {
			    
			      // sampleRate starts at 0, so a data chunk that comes before fmt is rejected
			      // here.
			      if (sampleRate <= 0 || bytesPerSample <= 0 || len < 0) throw new IOException();
			      // At 16000 Hz with 2-byte frames and len 32000, the ratio 0.5 gives 16000 bytes,
			      // so samplecount is 8000.
			      int samplecount = (int)(len * ((float)targetRate/sampleRate))/bytesPerSample;
			      // the array grows with the samples actually read from the stream
			      samples = new double[Math.min(samplecount, bufferSize)];
			      // step is input frames per output sample and rest its fraction; 22050 Hz gives
			      // step 2.75625.
			      float step=(float)sampleRate/(float)targetRate;
			      float rest = step%1;
			      if (interpolate) {
			      	int aktPos = 0;
			      	readSamples:
			      	for (int i=0; i<samplecount; i++) {
			        	int dsamplecount=(int)step;
	
						// Spreads the fraction over blocks of five: with step 2.5, rest*5 is 2.5,
						// so i%5 of 0, 1 and 2 average three frames and 3 and 4 average two.
						if (i%5f < rest*5f) dsamplecount++;
			          
						int vv = 0;
			          
						for (int j=0; j<dsamplecount; j++) {
							// Ends both loops at the chunk's end; the samples it never reached
							// stay zero.
							if (aktPos > (len-1)) break readSamples;
			            
							if (bytesPerSample == 1) {
								vv += ((inStream.readByte() & 0xff)-128)<<8;
                    } else if (bytesPerSample == 2) {
						  	byte b0 = inStream.readByte();
						  	vv += (inStream.readByte()<<8) + (b0 & 0xff);
                    } else if (bytesPerSample == 4) {
						  	byte b0 = inStream.readByte();
						  	byte b1 = inStream.readByte();
						  	byte b2 = inStream.readByte();
						  	vv += 0.5*((b1<<8) + (b0 & 0xff) + (inStream.readByte()<<8) + (b2 & 0xff));
                    }
						    
							aktPos+=bytesPerSample;
			          	}
						samples = grow(samples, i, samplecount);
						samples[i] = vv / dsamplecount;
			      	}
			      } else {
			          int aktPos = 0;
			          for (int i=0; i<samplecount; i++) {
			            // With step 2 and 2-byte frames pos is 4i, so after each read 2 bytes are
			            // skipped before the next.
			            int pos=(int)(step*i);
			            pos *= bytesPerSample;
			            
			            // Once clamped, pos cannot move aktPos back, so later reads continue from
			            // the current position.
			            if (pos > len-1) pos = len - 1;
			            if (pos-aktPos > 0) {
			              inStream.skipBytes(pos-aktPos);
			              aktPos+=pos-aktPos;
			            }
			            
			            samples = grow(samples, i, samplecount);
			            
			            if (bytesPerSample == 1) {
			            	// 8-bit WAV data is unsigned, so it is centred on 128 and moved to the
			            	// 16-bit range: 255 becomes 32512.
			            	samples[i] = (((inStream.readByte() & 0xff)-128)<<8);
                    } else if (bytesPerSample == 2) {
			            	byte b0 = inStream.readByte();
			            	byte b1 = inStream.readByte();
			            	// Little-endian signed 16-bit value; only the high byte keeps its
			            	// sign.
			            	samples[i] = (b1<<8) + (b0 & 0xff);
                    } else if (bytesPerSample == 4) {
			            	byte b0 = inStream.readByte();
			            	byte b1 = inStream.readByte();
			            	byte b2 = inStream.readByte();
			            	byte b3 = inStream.readByte();
			            	// Averages the two little-endian 16-bit halves of a 4-byte frame.
			            	samples[i] = 0.5*((b1<<8) + (b0 & 0xff) + (b3<<8) + (b2 & 0xff));
                    }
			            
			            aktPos+=bytesPerSample;
			            
                    }
			    }
				// Zero-pads when the loops stopped before samplecount.
				if (samples.length < samplecount) samples = Arrays.copyOf(samples, samplecount);
				float _time = (float)len/(sampleRate*channels);
				System.out.println("duration: " + ((double)(_time/bytesPerSample)));

			  	// getDuration divides this by targetRate, so 8000 samples give 1.0 second.
			  	sampleCount = samplecount;
		      
			    System.out.println("check duration: " + getDuration());
			 	return;
			      
			} else {
			    // RIFF chunks are padded to an even length, so a len of 5 skips 6 bytes.
			    inStream.skipBytes(len + (len & 1));  // skip unknown chunk and the pad byte of an odd one
			}
		    } while (true);
	     } catch (Exception e) {
		    // a file this cannot read fails the load
		    throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
    }
    
     /**
      * Little-endian: the second byte is the high one, and the cast turns 0xFFFF into -1.
      */
     private short readShort(DataInput inStream) throws IOException {
	    byte b0 = inStream.readByte();
	    byte b1 = inStream.readByte();
	    return (short)((b1 << 8) | (b0 & 0xff));
    }
    
    /**
     * Returns buf unchanged while index fits, else doubles its length between 1 and limit; a 10000
     * array for 25000 samples grows to 20000, then 25000.
     */
    private double[] grow(double[] buf, int index, int limit) {
        if (index < buf.length) return buf;
        return Arrays.copyOf(buf, (int)Math.min((long)limit, Math.max(1L, 2L * buf.length)));
    }

    public double[] getMono8000PerSecond() {
        return samples;
    }

    private boolean sameTag(byte[] tag1, byte[] tag2) {
       if ((tag1[0] == tag2[0]) && (tag1[1] == tag2[1]) &&
           (tag1[2] == tag2[2]) && (tag1[3] == tag2[3]))
           return true;
       else
           return false;
    }
    
	/**
	 * Little-endian; b3 is shifted unmasked so that its sign becomes the result's sign.
	 */
	private int readInt(DataInput inStream) throws IOException {
		byte b0 = inStream.readByte();
		byte b1 = inStream.readByte();
		byte b2 = inStream.readByte();
		byte b3 = inStream.readByte();
		return (b3 << 24) | ((b2 & 0xff) << 16)
		            | ((b1 & 0xff) << 8) |  (b0 & 0xff);
    }

    public double getDuration() {
      return (double)sampleCount/targetRate;
    }
}
