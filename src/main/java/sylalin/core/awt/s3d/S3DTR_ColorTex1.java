package sylalin.core.awt.s3d;

/**
 * Triangle rasterizer that uses the material together with a modulated texture.
 */
public class S3DTR_ColorTex1 extends S3DSimpleRasterizer {

  public S3DTR_ColorTex1() {
    super();
    useMaterial = true;
    useTexture = true;
    // The texture colour is modulated by the material.
    modulateTexture = true;
  }
}
