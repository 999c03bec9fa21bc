package sylalin.core.awt;

class Interleaver {
  
  /**
   * Copies each source value into a 2x2 block of dst, working back from the
   * end of both arrays; stride1 is the source row width. The loop ends when
   * an index leaves the arrays.
   */
  static final void interleave(int[] src, int[] dst, int stride0, int stride1) {
    // run sampling parameters
    int readPos = stride0-1, writePos = (stride0<<2)-1;
    // adjust is one destination row, twice stride1. Each source value fills two neighbouring
    // entries in this row and the same two one row up.
    int adjust = stride1 << 1;
    try {
      // scan rows
      for (int i = 0;;) {
        // fill this row
        for (int yPos = stride1; --yPos >= 0;) {
          dst[writePos] = src[readPos];
          dst[writePos-adjust] = dst[writePos--];
          dst[writePos] = src[readPos--];
          dst[writePos-adjust] = dst[writePos--];
        }
        // next row
        writePos -= adjust;
        ++i;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      return;
    }
  }
  
}
