/*
 * Declares the rendering operations a renderer needs from a native OpenGL backend: context
 * lifetime, scene and frame control, transforms, materials and lights, textures, primitive drawing
 * and capability queries. None of the methods takes a context handle, so an implementation keeps
 * its own current context; in OGLJNIBridge that is a single field set by createGLContext and
 * cleared by a successful deleteGLContext.
 */
package sylalin.core.awt.ogl.bridgeB3;

public interface OGLNativeBridge {

    public int setTexture(int textureID, int unit, int repeatS, int repeatT, float offsetU, float offsetV, int bilinear);
    public void drawRect(int x, int y, int width, int height, int depth);
    public int setBackgroundImage(int texDesc, int index);
    public void setEnvMapTint(float rgb[]);
    /**
     * Capability queries report as int rather than boolean; OGLJNIBridge returns the native value
     * unchanged, so any zero-versus-nonzero reading is left to the caller.
     */
    public int isGLHWAccelerated();
    public int isGLOpacityMapSupported();
    public void drawLine(int x1, int y1, int x2, int y2);
    public int isGLDoubleBuffered();
    public void enableLighting();
    public void disableLighting();
    public void drawString(java.lang.String value, int x, int y);
    public java.lang.String getGLRendererStr();
    public void setUpLights(float value[], int size);
    public int getGLZBufferPrecision();
    public void resetAppearance();
    public void beginScene();
    public int setBackgroundColor(int index);
    public void setSpecularColor(float specularColor[]);
    /**
     * Draw calls come in a plain form ending in a count and an indexed form that adds an index
     * buffer with its count; in OGLJNIBridge both return the native int untouched.
     */
    public int drawTrianglesColor(float pointArray[], int triangleArray[], float vertexWeight[], float textureCoord[], float perTriangleNormal[], float deviceCoord[], int triangleCount);
    public int drawIndexedTrianglesColor(float pointArray[], int triangleArray[], float vertexWeight[], float textureCoord[], float perTriangleNormal[], float deviceCoord[], int indexBuffer[], int indexCount);
    public int deleteTexture(int textureHandler);
    public void setPenColor(int value);
    public void drawPanorama();
    public void setEnvMapType(int type);
    public void setProjMatrix44(float projMatrix[]);
    public int drawPoints(float points[], float deviceCoord[], float scale, int pointCount);
    public void setCTM33(float ctmMatrix[]);
    /**
     * Returns true when the backend produced a context; OGLJNIBridge reports false for a zero
     * handle and replaces any handle it held either way.
     */
    public boolean createGLContext(int cwindow, int width, int height);
    public java.lang.String getShoutOGLVersionStr();
    public java.lang.String getGLVersionStr();
    public java.lang.String getGLExtensionsStr();
    public void setRenderFlags(int mode);
    public void setShininess(float value);
    public void setCTM34(float ctmMatrix[], int transformDirty, int clipped);
    public int drawTrianglesTex1(float pointArray[], int triangleArray[], float tx[], int triangleCount);
    public void setSpecularMapAmount(float value);
    public int drawIndexedTrianglesTex1(float pointArray[], int triangleArray[], float tx[], int indexBuffer[], int indexCount);
    public int drawTrianglesMultiTex(float polyData[], int polyIndex[], float tu[], float tv[], float flatNormals[], float pDeviceCoord[], float tangents[], int nofPolys);
    public int drawIndexedTrianglesMultiTex(float polyData[], int polyIndex[], float tu[], float tv[], float flatNormals[], float pDeviceCoord[], float tangents[], int pRenderBuffer[], int nofPolys);
    public void setTransparency(float transparency);
    public int addTexture(int textureHandler, byte textureData[], int textureWidth, int textureHeight, int format, int compFormat, int mipmapLevel);
    public int modifySubTexture(int textureHandler, byte textureData[], int textureWidth, int textureHeight, int xOffset, int yOffset, int format, int compFormat);
    public void setInvCTM33(float invCtmMatrix[]);
    public int getGLMaxTextureSize();
    public void showFrame();
    public int drawLines(float point[], int indexedCoordArray[], float lineLength[], float deviceCoord[], float scale, int lines);
    public void setFont(java.lang.String fontName, int weight, int slant);
    public void setEnvMapBlending(int mode);
    /**
     * True means the context was released and no handle is held; on false, OGLJNIBridge keeps the
     * previous handle so the call can be repeated.
     */
    public boolean deleteGLContext();
    public java.lang.String getGLVendorStr();
    public int getGLExtensions();
    public void clear();
    public void endScene();
    public int areTexturesResident(int textureCount, int textureHandler[], byte residentFlag[]);
    public int getGLColorDepth();
    public int drawTrianglesColorTex1(float pointArray[], int triangleArray[], float vertexWeight[], float textureCoord[], float perTriangleNormal[], float deviceCoord[], float normalTextureCoord[], int triangleCount);
    public int drawIndexedTrianglesColorTex1(float pointArray[], int triangleArray[], float texCoordArray[], float normalArray[], float lightingArray[], float deviceCoordArray[], float normalTextureCoord[], int indexBuffer[], int indexCount);
    public void resetMaterial();
    public void setDiffuseColor(float diffuseColor[]);
    public void setEmissiveColor(float emissiveColor[]);
    /**
     * In OGLJNIBridge this acts on the handle from createGLContext, which is 0 before creation or
     * after a successful delete.
     */
    public void resizeGLContext(int width, int height);
    public int getGLOpacityMapPrecision();
}
