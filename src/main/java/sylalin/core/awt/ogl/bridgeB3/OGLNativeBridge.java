package sylalin.core.awt.ogl.bridgeB3;

/**
 * Operations a renderer needs from the native GL layer. OGLJNIBridge implements it with one
 * context per instance. Everything except context creation and the capability, version and string
 * queries acts on that context.
 */
public interface OGLNativeBridge {

    public int setTexture(int i, int j, int k, int l, float f, float f1, int i1);
    public void drawRect(int i, int j, int k, int l, int i1);
    public int setBackgroundImage(int i, int j);
    public void setEnvMapTint(float af[]);
    /**
     * In OGLJNIBridge these queries, like the get...Str methods, take no context handle.
     */
    public int isGLHWAccelerated();
    public int isGLOpacityMapSupported();
    public void drawLine(int i, int j, int k, int l);
    public int isGLDoubleBuffered();
    public void enableLighting();
    public void disableLighting();
    public void drawString(java.lang.String s, int i, int j);
    public java.lang.String getGLRendererStr();
    public void setUpLights(float af[], int i);
    public int getGLZBufferPrecision();
    public void resetAppearance();
    public void beginScene();
    public int setBackgroundColor(int i);
    public void setSpecularColor(float af[]);
    public int drawTrianglesColor(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], int i);
    public int drawIndexedTrianglesColor(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], int ai1[], int i);
    public int deleteTexture(int i);
    public void setPenColor(int i);
    public void drawPanorama();
    public void setEnvMapType(int i);
    public void setProjMatrix44(float af[]);
    public int drawPoints(float af[], float af1[], float f, int i);
    public void setCTM33(float af[]);
    /**
     * Returns true only when a context handle was obtained. In OGLJNIBridge a false return leaves
     * the instance with no context.
     */
    public boolean createGLContext(int i, int j, int k);
    public java.lang.String getShoutOGLVersionStr();
    public java.lang.String getGLVersionStr();
    public java.lang.String getGLExtensionsStr();
    public void setRenderFlags(int i);
    public void setShininess(float f);
    public void setCTM34(float af[], int i, int j);
    public int drawTrianglesTex1(float af[], int ai[], float af1[], int i);
    public void setSpecularMapAmount(float f);
    public int drawIndexedTrianglesTex1(float af[], int ai[], float af1[], int ai1[], int i);
    public int drawTrianglesMultiTex(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int i);
    public int drawIndexedTrianglesMultiTex(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int ai1[], int i);
    public void setTransparency(float f);
    public int addTexture(int i, byte abyte0[], int j, int k, int l, int i1, int j1);
    public int modifySubTexture(int i, byte abyte0[], int j, int k, int l, int i1, int j1, int k1);
    public void setInvCTM33(float af[]);
    public int getGLMaxTextureSize();
    public void showFrame();
    public int drawLines(float af[], int ai[], float af1[], float af2[], float f, int i);
    public void setFont(java.lang.String s, int i, int j);
    public void setEnvMapBlending(int i);
    /**
     * Returns true when the native side released the context; only then does OGLJNIBridge clear
     * its handle.
     */
    public boolean deleteGLContext();
    public java.lang.String getGLVendorStr();
    public int getGLExtensions();
    public void clear();
    public void endScene();
    public int areTexturesResident(int i, int ai[], byte abyte0[]);
    public int getGLColorDepth();
    public int drawTrianglesColorTex1(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int i);
    public int drawIndexedTrianglesColorTex1(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int ai1[], int i);
    public void resetMaterial();
    public void setDiffuseColor(float af[]);
    public void setEmissiveColor(float af[]);
    public void resizeGLContext(int i, int j);
    public int getGLOpacityMapPrecision();
}
