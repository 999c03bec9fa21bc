package sylalin.core;

/**
 *  Shell for storing texture map.
 *
 */

public class TextureMap {

  /** The alpha channel */
  public byte[][] alphaChannel = null;

  /** The red channel */
  public byte[][] redChannel = null;

  /** The green channel */
  public byte[][] greenChannel = null;

  /** The blue channel */
  public byte[][] blueChannel = null;

  /** Texture map color format */
  public byte format;
 
  /** Width of map (x axis). */
  public int width;
  
  /** Height of map (y axis). */
  public int height;

  public boolean perspectiveCorrect = true;

  /** Signals that texture is prepared for the device. */
  private boolean ready = false;

  /** Tracks whether color channels have been released. */
  private boolean released = false;

  /** Release color channels from memory. */
  public void setReleased(boolean released) {
    
    this.released = released;
    
    // release from memory
    if(released) {
      // redChannel is kept. Passing false only clears the flag and does not restore channels.
      alphaChannel = null;
      greenChannel = null;
      blueChannel = null;
      format = 1;
    }
  }

  /** Whether color channels have been released. */
  public boolean isReleased() {

    return released;
  }

  /** Signal to create in renderer that prepared for device. */
  public void setReady(boolean ready) {

    this.ready = ready;
  }

  public boolean isReady() {

    return ready;
  }

  /** Textures require 2^n resolution, so return next value that meets spec. */
  public static int nextPowerOfTwo(int res) {
    
    // Example: 5 shifts to 2, 1 and then 0 while i counts to 3, so the result is 8. Zero or
    // negative input gives 2, and input above 2^30 gives a negative 1<<31.
    if(isPowerOfTwo(res))
      return res;

    int i = 1;    
    while((res>>=0x1)>0)
      i++;
      
    return (0x1 << i);
  }
  
  /** Quick check for power of 2. */
  public static boolean isPowerOfTwo(int res) {
    
    // res&(res-1) clears the lowest set bit, so only one set bit leaves zero. res>0 rejects zero
    // and negatives.
    return res>0 && ((res&(res-1))==0);      
  }
  
  /** Resample a square texture (2^n x 2^n) */  
  public static void resampleSquare(TextureMap map, int square) {
    
    // resample does nothing, size and ready included, when format is below 1.
    resample(map, square, square);
  }
 
  /** Resample the texture to new size (may be non-square). */  
  public static void resample(TextureMap map, int newX, int newY) {
  
    // formats below 1 are not resampled
    if(map.format<1)
      return;
        
    /* resolution change factor*/
    float diffX = (float)(map.width)/(float)newX;
    // These give source pixels per destination pixel. Width 256 resampled to 128 gives diffX 2, so
    // destination x reads source 2x.
    float diffY = (float)(map.height)/(float)newY;

    /* make new arrays (if exists) and resample to them */
    byte[][] blueTrunc = null;
    byte[][] greenTrunc = null;
    byte[][] redTrunc  = null;
    byte[][] alphaTrunc = null;

    /* check if arrays exist */
    boolean blueBand  = (map.blueChannel  == null )?false:true;
    boolean greenBand = (map.greenChannel == null )?false:true;
    boolean redBand   = (map.redChannel   == null )?false:true;
    boolean alphaBand = (map.alphaChannel == null )?false:true;

    if(redBand )
      redTrunc   = new byte[newY][newX];
    if(greenBand)
      greenTrunc = new byte[newY][newX];
    if(blueBand )
      blueTrunc  = new byte[newY][newX];
    if(alphaBand)
      alphaTrunc = new byte[newY][newX]; 
      
    /* define some temp vars */  
    float yf, xf, xOff, yOff;
    int yInt, xInt, xTest, yTest;
    
    // Sample and neighbor indices are clamped to the map, so the last row and column interpolate
    // with themselves.
    int yEnd = map.height-1, yStart = 0;
    int xEnd = map.width-1, xStart = 0;
    
    /* iterate: assumes runs in positive direction! */
    for(int y=0; y<newY; y++) {
      
      yf = y*diffY;
      yInt  = (int)yf;
      yTest = yInt+1;
      // The fractional part is the weight toward the yTest row; xOff below does the same for
      // columns.
      yOff = yf-yInt;
   
      /* range check */      
      if(yInt<yStart)
        yInt  = yStart;
      else if(yInt>yEnd)
        yInt  = yEnd;

      if(yTest<yStart)
        yTest  = yStart;
      else if(yTest>yEnd)
        yTest  = yEnd;


      for(int x=0; x<newX; x++) {
      
        xf = x*diffX;
        xInt  = (int)xf;
        xTest = xInt+1;
        xOff = xf-xInt;
        
        if(xInt<xStart)
          xInt  = xStart;
        else if(xInt>xEnd)
          xInt  = xEnd;

        if(xTest<xStart)
          xTest  = xStart;
        else if(xTest>xEnd)
          xTest  = xEnd;

        // Values above 127 are stored as negative bytes; bilinearSample reads them back with
        // &0xFF.
        if(redBand)
          redTrunc[y][x] = (byte)bilinearSample(map.redChannel, xInt, yInt, xTest, yTest, xOff, yOff);
        
        if(greenBand)
          greenTrunc[y][x] = (byte)bilinearSample(map.greenChannel, xInt, yInt, xTest, yTest, xOff, yOff);
    
        if(blueBand)
          blueTrunc[y][x] = (byte)bilinearSample(map.blueChannel, xInt, yInt, xTest, yTest, xOff, yOff);
        
        if(alphaBand)
          alphaTrunc[y][x] = (byte)bilinearSample(map.alphaChannel, xInt, yInt, xTest, yTest, xOff, yOff);
      }  
    }

    /* reset data buffers */    
    if(redBand)
      map.redChannel = redTrunc;
    if(greenBand) 
      map.greenChannel = greenTrunc;
    if(blueBand)
      map.blueChannel = blueTrunc;
    if(alphaBand)
      map.alphaChannel = alphaTrunc;
      
    /* reset status */  
    map.width  = newX;
    map.height = newY;

    // Cleared because the pixel data and size changed.
    map.ready = false;  
  }

  /** Update render state based on internal state. */
  private void markReady(boolean ready) {

    this.ready = ready;
  }
  
  /** Helper function for bilinear sampling. */
  private static int bilinearSample(byte[][] c, int x1, int y1, int x2, int y2,
    float xOff, float yOff) {
     
     int result;
     
     // get min for each and linearly interpolate
     float cI = (c[y1][x1]&0xFF);
     cI += ((c[y1][x2]&0xFF)-cI)*xOff;
     cI += (((c[y2][x1]&0xFF)+((c[y2][x2]&0xFF)-(c[y2][x1]&0xFF))*xOff)-cI)*yOff;
     // Adding 0.4999 rounds to nearest, and the result is kept within 0..255.
     result = (int)(cI+0.4999f);
     if(result<0)
      result = 0;
    else if (result>255)
      result = 255;

    return result;
  }  
}
