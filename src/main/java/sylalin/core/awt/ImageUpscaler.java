/*
 * Enlarges a packed RGB image to twice its width and height, so each source row yields two output
 * rows. Each output pixel mixes three horizontal taps from the current and the next source row,
 * then blends the two row results 3:1. dest must hold 4·width·height ints.
 */
package sylalin.core.awt;

class ImageUpscaler {

    /**
     * Doubles the image in both directions, blending neighbouring source pixels.
     * Where all sampled source pixels equal colorKey, colorKey is written unchanged.
     */
    static final void upscale2x(int src[], int dest[], int unused, int width, int height, int colorKey)
    {
        int srcIdx, dstIdx;
        int offside;
        int stride;
        int x;
        int bufferWidth, bufferHeight;
        int sx, base;
        int top1, top2, bottom1, bottom2;
        int tmp, tmp2;
        int r1,r2,r3,g1,g2,g3,b1,b2,b3;

        srcIdx=0;
        dstIdx=0;
        bufferWidth=width << 1;
        bufferHeight=height << 1;
        // Each source row fills two output rows of bufferWidth ints, so dstIdx advances by stride
        // = 4·width per source row.
        stride=bufferWidth << 1;
        r1=g1=b1=r2=g2=b2=r3=g3=b3=0;

        boolean odd=true;
        offside=width;

        for(int i=0,maxY=height-1;i<height;i++)
        {
            // offside is the step to the source row below; on the last row it drops to 0, so the
            // bottom taps reread the same row instead of reading past src, and with height 1 this
            // happens at once.
            if(i==maxY)
                offside=0;

            // x runs right to left and odd flips each step; since bufferWidth is even, odd is true
            // exactly when x is odd, on every row.
            for(x=bufferWidth;--x>=0;)
            {
                // With s = x/2, odd x takes taps s+2, s+1, s and even x takes s-1, s, s+1, each
                // clamped to the row; e.g. x=5 gives base 1 and taps 4, 3, 2.
                base=(x>>1)-1;

                if(odd)
                    sx=base+3;
                else
                    sx=base;

                if(sx<0)
                    sx=0;
                else
                    if(sx>=width)
                        sx=width-1;

                top1    = src[srcIdx+sx];
                bottom1 = src[srcIdx+offside+sx];

                if(odd)
                    sx=base+2;
                else
                    sx=base+1;

                if(sx<0)
                    sx=0;
                else
                    if(sx>=width)
                        sx=width-1;

                top2    = src[srcIdx+sx];
                bottom2 = src[srcIdx+offside+sx];

                // Only the first two taps of each row are compared, so such a block is written as
                // colorKey without blending.
                if(top1==colorKey && top2==colorKey && bottom1==colorKey && bottom2==colorKey)
                {
                    dest[dstIdx+x] = colorKey;
                    dest[dstIdx+x+bufferWidth] = colorKey;
                }
                else
                {
                    // The second tap contributes c - c/8, about 7/8 of each channel, using integer
                    // shifts.
                    tmp = top2>>16&0xff;
                    tmp2 = tmp>>3;
                    r1 = tmp - tmp2;
                    tmp = top2>>8&0xff;
                    tmp2 = tmp>>3;
                    g1 = tmp - tmp2;
                    tmp = top2&0xff;
                    tmp2 = tmp>>3;
                    b1 = tmp - tmp2;
                    tmp = bottom2>>16&0xff;
                    tmp2 = tmp>>3;
                    r2 = tmp - tmp2;
                    tmp = bottom2>>8&0xff;
                    tmp2 = tmp>>3;
                    g2 = tmp - tmp2;
                    tmp = bottom2&0xff;
                    tmp2 = tmp>>3;
                    b2 = tmp - tmp2;

                    if(odd)
                        sx=base+1;
                    else
                        sx=base+2;

                    if(sx<0)
                        sx=0;
                    else
                        if(sx>=width)
                            sx=width-1;

                    top2    = src[srcIdx+sx];
                    bottom2 = src[srcIdx+offside+sx];

                    // The first tap weighs -1/16 and the third +1/4, so a flat 128 gives 112 - 8 +
                    // 32 = 136, since the weights sum to 17/16.
                    r1 -= ((top1>>16&0xff)>>4);
                    g1 -= ((top1>>8&0xff)>>4);
                    b1 -= ((top1&0xff)>>4);
                    r2 -= ((bottom1>>16&0xff)>>4);
                    g2 -= ((bottom1>>8&0xff)>>4);
                    b2 -= ((bottom1&0xff)>>4);
                    r1 += ((top2>>16&0xff)>>2);
                    g1 += ((top2>>8&0xff)>>2);
                    b1 += ((top2&0xff)>>2);
                    r2 += ((bottom2>>16&0xff)>>2);
                    g2 += ((bottom2>>8&0xff)>>2);
                    b2 += ((bottom2&0xff)>>2);

                    // Upper output pixel: 3/4 of the current row's result plus 1/4 of the next
                    // row's, each truncated by the shifts.
                    r3 = r1 - (r1>>2);
                    r3 += (r2>>2);
                    g3 = g1 - (g1>>2);
                    g3 += (g2>>2);
                    b3 = b1 - (b1>>2);
                    b3 += (b2>>2);

                    // The negative tap and the 17/16 gain can leave 0..255: a flat 255 gives 272,
                    // and a dark tap beside a bright first tap goes below 0.
                    if(r3 < 0)
                        r3 = 0;
                    else
                        if(r3 > 255)
                            r3 = 255;

                    if(g3 < 0)
                        g3 = 0;
                    else
                        if(g3 > 255)
                            g3 = 255;

                    if(b3 < 0)
                        b3 = 0;
                    else
                        if(b3 > 255)
                            b3 = 255;

                    // Alpha is forced to 0xff whatever the source alpha was.
                    dest[dstIdx+x] = 0xff<<24 | r3<<16 | g3<<8 | b3;

                    // The lower output pixel, bufferWidth ints further on, mirrors the weights:
                    // 3/4 of the next row and 1/4 of the current one.
                    r3 = r2 - (r2>>2);
                    r3 += (r1>>2);
                    g3 = g2 - (g2>>2);
                    g3 += (g1>>2);
                    b3 = b2 - (b2>>2);
                    b3 += (b1>>2);


                    if(r3 < 0)
                        r3 = 0;
                    else
                        if(r3 > 255)
                            r3 = 255;

                    if(g3 < 0)
                        g3 = 0;
                    else
                        if(g3 > 255)
                            g3 = 255;

                    if(b3 < 0)
                        b3 = 0;
                    else
                        if(b3 > 255)
                            b3 = 255;

                    dest[dstIdx+x+bufferWidth] = 0xff<<24 | r3<<16 | g3<<8 | b3;
                }

                odd = !odd;

            }

            srcIdx += width;
            dstIdx += stride;

        }

    }

}
