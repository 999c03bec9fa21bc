/*
 * Softens jagged edges in an ARGB buffer. For each window it reads which samples of a parallel
 * coverage array are nonzero, and when the pattern matches an edge or corner shape it blends one
 * pixel in place with its neighbours. smoothEdges walks both arrays once with three cursors: index
 * on the current row, and indexLower and indexUpper one and two rows below. Blends are written
 * straight back, so later windows read colours that are already blended.
 */
package sylalin.core.awt.filter;

public class AntiAliaseFilter_orig {
  
  static int scratchValue;
  
  /**
   * pixels and hit share one dwidth-wide row layout; windows start on rows 0 to dheight-3 and
   * columns 0 to dwidth-2.
   */
  public static void smoothEdges(int[] pixels, float[] hit, int dwidth, int dheight) {
    int index = 0;
    int indexLower = dwidth;
    int indexUpper = 2 * dwidth;

    int valueA = 0;
    int valueB = 0;
    int valueC = 0;
    int valueD = 0;
    int sumAB = 0;
    int sumCD = 0;
    int sumAC = 0;
    int sumBD = 0;
    int mixedAB = 0;

    // The edge blend keeps half of the odd pixel and a quarter of each neighbour; the corner blend
    // keeps three quarters and takes one quarter.
    float cutoff = 0.5f;
    float lowerMix1 = 0.25f;
    float lowerMix2 = 0.25f;
    float upperMix1 = 0.75f;
    float upperMix2 = 0.25f;
    int currentRGB = 0;
    int mixedCD = 0;

    int y = 0;
    while (y < dheight - 2) {
      int x = 0;
      while (x < dwidth - 1) {

        int edgeType = 0;
        int cornerType = 0;
        int result = 0;

        // one nibble per neighbouring sample that was hit
        if (hit[index] != 0)
          result |= 0xf0000000;
        if (hit[index + 1] != 0)
          result |= 0x0f000000;
        if (hit[indexLower] != 0)
          result |= 0x00f00000;
        if (hit[indexLower + 1] != 0)
          result |= 0x000f0000;
        if (hit[index + 2] != 0)
          result |= 0x0000f000;
        if (hit[indexLower + 2] != 0)
          result |= 0x00000f00;   
        if (hit[indexUpper] != 0)
          result |= 0x000000f0;
        if (hit[indexUpper + 1] != 0)
          result |= 0x0000000f;

        // skip blocks that are fully hit or fully empty
        if (result >> 16 != -1 && result >> 16 != 0) {
          // The arithmetic shift sign-extends the top-left nibble, so each case and its complement
          // name the same odd corner: 0x00000fff (only top-left empty) and 0xfffff000 (only
          // top-left hit) both pick index.
          switch (result >> 16) {
            case 0x00000fff:
            case 0xfffff000:
              currentRGB = index;
              valueA = index + 1;
              valueB = indexLower;
              edgeType = 1;
              break;

            case 0xfffff0ff:
            case 0x00000f00:
              currentRGB = index + 1;
              valueA = index;
              valueB = indexLower + 1;
              edgeType = 1;
              break;

            case 0xffffff0f:
            case 0x000000f0:
              currentRGB = indexLower;
              valueA = index;
              valueB = indexLower + 1;
              edgeType = 1;
              break;

            case 0x0000000f:
            case 0xfffffff0:
              currentRGB = indexLower + 1;
              valueA = index + 1;
              valueB = indexLower;
              edgeType = 1;
              break;

            default:
              break;
          }
          if (edgeType != 0)
          {
            sumAB = pixels[currentRGB];
            valueA = pixels[valueA];
            valueB = pixels[valueB];

            // Per channel, current 200, A 100 and B 0 give 100 + 25 + 0 = 125; the weights sum to
            // one, so results stay within 0..255.
            mixedAB = (int)(((sumAB >> 16 & 0x00ff) * cutoff + (valueA >> 16 & 0x00ff) *
                             lowerMix1 + (valueB >> 16 & 0x00ff) * lowerMix2)) << 16;

            mixedAB += (int)(((sumAB >> 8 & 0x0000ff) * cutoff + (valueA >> 8 & 0x0000ff) *
                              lowerMix1 + (valueB >> 8 & 0x0000ff) * lowerMix2)) << 8;

            mixedAB += (int)(((sumAB & 0x0000ff) * cutoff + (valueA & 0x0000ff) *
                              lowerMix1 + (valueB & 0x0000ff) * lowerMix2));

            // Alpha is always set to opaque.
            pixels[currentRGB] = 0xff000000 + mixedAB;
          }

         // Six nibbles are kept: the 2x2 block plus index+2 and indexLower+2. For example,
         // 0x000f00f0 means only index+1 and index+2 are hit, so index+2 takes colour from the
         // pixel below it.
         switch (result >> 8) {
            case 0x000f00f0:
            case 0xfff0ff0f:
              currentRGB = index + 2;
              valueA = indexLower + 2;
              cornerType = 1;
              break;

            case 0x0000ffff:
            case 0xffff0000:
              currentRGB = index;
              valueA = indexLower;
              cornerType = 2;
              break;

            case 0x0000ff00:
            case 0xffff00ff:
              currentRGB = indexLower;
              valueA = index;
              cornerType = 2;
              break;

            case 0x00000f0f:
            case 0xfffff0f0:
              currentRGB = indexLower + 2;
              valueA = index + 2;
              cornerType = 2;
              break;

            default:
              break;
          }

          // Packs the 2x2 block with the two samples two rows down; a match here replaces the
          // target picked by the previous switch, since one corner blend runs per window.
          switch (result & 0x000000ff | result >> 8 & 0x00ffff00) {
            case 0x00000f0f:
            case 0x00fff0f0:
              currentRGB = indexUpper + 1;
              valueA = indexUpper;
              cornerType = 3;
              break;

            case 0x0000f0f0:
            case 0x00ff0f0f:
              currentRGB = indexUpper;
              valueA = indexUpper + 1;
              cornerType = 3;
              break;

            case 0x000f0f00:
            case 0x00f0f0ff:
              currentRGB = index + 1;
              valueA = index;
              cornerType = 3;
              break;

            case 0x000f0fff:
            case 0x00f0f000:
              currentRGB = index;
              valueA = index + 1;
              cornerType = 3;
              break;

            default:
              break;
          }

          if (cornerType != 0)
          {
            sumAB = pixels[currentRGB];
            valueA = pixels[valueA];

            // Target 200 and neighbour 100 give 150 + 25 = 175 per channel.
            mixedCD = (int)(((sumAB >> 16 & 0x00ff) * upperMix1 + (valueA >> 16 & 0x00ff) * upperMix2)) << 16;
            mixedCD += (int)(((sumAB >> 8 & 0x0000ff) * upperMix1 + (valueA >> 8 & 0x0000ff) * upperMix2)) << 8;
            mixedCD += (int)(((sumAB & 0x0000ff) * upperMix1 + (valueA & 0x0000ff) * upperMix2));

            pixels[currentRGB] = 0xff000000 + mixedCD;
          }
        }

        index++;
        indexLower++;
        indexUpper++;
        x++;
      }
      // The inner loop stops one column short, so this step moves each cursor to the next row
      // start.
      index++;
      indexLower++;
      indexUpper++;
      y++;
    }

  }
}
