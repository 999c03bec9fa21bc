/*
 * Blurs an ARGB buffer in place with a fixed 3x3 kernel. blur first snapshots the buffer into a
 * static array that is kept between calls and reallocated only when the length changes. It then
 * computes every interior pixel from the snapshot, so already blurred neighbours never feed back
 * in.
 */
package sylalin.core.awt.filter;

public class SmoothFilter {

	static int pixelCopy[] = null;
	
	// 3x3 weighted blur (1 4 1 / 4 16 4 / 1 4 1) / 36, border pixels untouched
	public static void blur(int[] pixels3, float[] hit, int dwidth, int dheight) {

    if (pixelCopy==null || pixelCopy.length!=pixels3.length) {
      pixelCopy = new int[pixels3.length];
    }
    // Without the copy, pixels written earlier in the scan would be reread as neighbours.
    System.arraycopy(pixels3, 0, pixelCopy, 0, pixels3.length);
		
		for (int y=1; y < dheight-1; y++) {
			for (int x=1; x < dwidth-1; x++) {
				
				int index = x + y * dwidth;
				int up = index - dwidth - 1;
				//valores
				int aA = pixelCopy[up];
				int aB = pixelCopy[index - dwidth];
				int aC = pixelCopy[index - dwidth + 1];

				int bA = pixelCopy[index - 1];
				int bB = pixelCopy[index];
				int bC = pixelCopy[index + 1];
				
				int cA = pixelCopy[index + dwidth - 1];
				int cB = pixelCopy[index + dwidth];
				int cC = pixelCopy[index + dwidth + 1];
				
				// The weights sum to 36; a lone 255 centre among zeros gives 16*255/36 = 113.3,
				// which the added 0.4999 rounds to 113.
				int r = (int)(0.4999f + 
						(((aA>>16)&0xff) + (((aB>>16)&0xff) << 2)
						+ ((aC>>16)&0xff)
						+(((bA>>16)&0xff)<< 2) 
						+(((bB>>16)&0xff)<< 4) 
						+ (((bC>>16)&0xff)<< 2)
						+ (((cA>>16)&0xff))
						+(((cB>>16)&0xff)<< 2)
						+ ((cC>>16)&0xff))/36.0f);

				int g = (int)(0.4999f + 
						(((aA>>8)&0xff) + (((aB>>8)&0xff) << 2) + ((aC>>8)&0xff)
								+(((bA>>8)&0xff) << 2) 
								+(((bB>>8)&0xff) << 4) 
								+(((bC>>8)&0xff) << 2) 
								+ ((cA>>8)&0xff)
								+(((cB>>8)&0xff) << 2) 
								+((cC>>8)&0xff))/36.0f);
				
				int b = (int)(0.4999f + 
						((aA&0xff) + ((aB&0xff) << 2) + (aC&0xff)
								+	((bA&0xff) << 2) 	+	((bB&0xff) << 4) + ((bC&0xff) << 2) +
								(cA&0xff)+ ((cB&0xff) << 2) + (cC&0xff))/36.0f);

				if (r > 255) r = 255;
				if (g > 255) g = 255;
				if (b > 255) b = 255;
				
				// Output alpha is always opaque.
				pixels3[index] = 0xff000000 + (r << 16)+ (g << 8)+ (b);
			}
		}
	}
}
