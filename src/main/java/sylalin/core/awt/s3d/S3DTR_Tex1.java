/*
 * Sets up the simple rasterizer with texturing on and both material and modulation off.
 */
package sylalin.core.awt.s3d;

public class S3DTR_Tex1 extends S3DSimpleRasterizer {

    public S3DTR_Tex1() {
        useMaterial = false;
        useTexture = true;
        modulateTexture = false;
     }
}
