package sylalin.core.awt.s3d;

/**
 * Triangle rasterizer that uses the material without a texture.
 */
public class S3DTR_Color extends S3DSimpleRasterizer {

  public S3DTR_Color() {
    super();
    // Set after super() so these values override the base defaults.
    useMaterial = true;
    useTexture = false;
    modulateTexture = false;
  }
}
