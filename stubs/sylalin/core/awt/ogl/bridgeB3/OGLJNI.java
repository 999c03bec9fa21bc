/*
 * Stand-in for the native OpenGL library behind OGLJNIBridge, which is a renderer and is not
 * rebuilt here. Its static methods accept every call and answer so that the OpenGL device
 * initialises, takes textures and draws frames; nothing is drawn on screen. For a look at what
 * reached it, it counts the frames shown and keeps the vertices of the last triangles drawn.
 */
package sylalin.core.awt.ogl.bridgeB3;

/**
 * Every method accepts its call: loadLibrary does nothing, createGLContext gives 1, 2, 3 and so on
 * from a counter, addTexture gives 1, areTexturesResident marks every flag resident, the
 * capability queries give fixed values such as a 32-bit colour depth, a 24-bit depth buffer and a
 * 2048 texture limit, and deleteGLContext gives 1 only for a non-zero handle, while showFrame
 * counts frames.
 */
public class OGLJNI {
    /** The number of frames shown. */
    public static int frames;
    /** The vertex coordinates (x, y, z) of the last triangles drawn. */
    public static float[] triangleVertices;

    private static int contexts;

    public static void loadLibrary() {
    }

    public static int addTexture(int gl_c, int textureHandler, byte[] textureData, int textureWidth, int textureHeight, int format, int compFormat, int mipmapLevel) {
	return 1;
    }

    public static int areTexturesResident(int gl_c, int textureCount, int[] textureHandler, byte[] residentFlag) {
	java.util.Arrays.fill(residentFlag, (byte) 1);
	return 1;
    }

    public static void beginScene(int gl_c) {
    }

    public static void clear(int gl_c) {
    }

    public static int createGLContext(int cwindow, int width, int height) {
	return ++contexts;
    }

    public static int deleteGLContext(int gl_c) {
	return gl_c != 0 ? 1 : 0;
    }

    public static int deleteTexture(int gl_c, int textureHandler) {
	return 0;
    }

    public static void disableLighting(int gl_c) {
    }

    public static int drawIndexedTrianglesColor(int gl_c, float[] pointArray, int[] triangleArray, float[] vertexWeight, float[] textureCoord, float[] perTriangleNormal, float[] deviceCoord, int[] indexBuffer, int indexCount) {
	// Each triangle draw keeps the caller's own array, not a copy, so later writes by the caller
	// show in triangleVertices; line and point draws record nothing.
	triangleVertices = pointArray;
	return 0;
    }

    public static int drawIndexedTrianglesColorTex1(int gl_c, float[] pointArray, int[] triangleArray, float[] texCoordArray, float[] normalArray, float[] lightingArray, float[] deviceCoordArray, float[] normalTextureCoord, int[] indexBuffer, int indexCount) {
	triangleVertices = pointArray;
	return 0;
    }

    public static int drawIndexedTrianglesMultiTex(int gl_c, float[] polyData, int[] polyIndex, float[] tu, float[] tv, float[] flatNormals, float[] pDeviceCoord, float[] tangents, int[] pRenderBuffer, int nofPolys) {
	triangleVertices = polyData;
	return 0;
    }

    public static int drawIndexedTrianglesTex1(int gl_c, float[] pointArray, int[] triangleArray, float[] tx, int[] indexBuffer, int indexCount) {
	triangleVertices = pointArray;
	return 0;
    }

    public static void drawLine(int gl_c, int x1, int y1, int x2, int y2) {
    }

    public static int drawLines(int gl_c, float[] point, int[] indexedCoordArray, float[] lineLength, float[] deviceCoord, float scale, int lines) {
	return 0;
    }

    public static void drawPanorama(int gl_c) {
    }

    public static int drawPoints(int gl_c, float[] points, float[] deviceCoord, float scale, int pointCount) {
	return 0;
    }

    public static void drawRect(int gl_c, int x, int y, int width, int height, int depth) {
    }

    public static void drawString(int gl_c, String value, int x, int y) {
    }

    public static int drawTrianglesColor(int gl_c, float[] pointArray, int[] triangleArray, float[] vertexWeight, float[] textureCoord, float[] perTriangleNormal, float[] deviceCoord, int triangleCount) {
	triangleVertices = pointArray;
	return 0;
    }

    public static int drawTrianglesColorTex1(int gl_c, float[] pointArray, int[] triangleArray, float[] vertexWeight, float[] textureCoord, float[] perTriangleNormal, float[] deviceCoord, float[] normalTextureCoord, int triangleCount) {
	triangleVertices = pointArray;
	return 0;
    }

    public static int drawTrianglesMultiTex(int gl_c, float[] polyData, int[] polyIndex, float[] tu, float[] tv, float[] flatNormals, float[] pDeviceCoord, float[] tangents, int nofPolys) {
	triangleVertices = polyData;
	return 0;
    }

    public static int drawTrianglesTex1(int gl_c, float[] pointArray, int[] triangleArray, float[] tx, int triangleCount) {
	triangleVertices = pointArray;
	return 0;
    }

    public static void enableLighting(int gl_c) {
    }

    public static void endScene(int gl_c) {
    }

    public static int getGLColorDepth() {
	return 32;
    }

    public static int getGLExtensions() {
	return 3;
    }

    public static String getGLExtensionsStr() {
	return "stand-in";
    }

    public static int getGLMaxTextureSize() {
	return 2048;
    }

    public static int getGLOpacityMapPrecision() {
	return 8;
    }

    public static String getGLRendererStr() {
	return "stand-in";
    }

    public static String getGLVendorStr() {
	return "stand-in";
    }

    public static String getGLVersionStr() {
	return "stand-in";
    }

    public static int getGLZBufferPrecision() {
	return 24;
    }

    public static String getShoutOGLVersionStr() {
	return "stand-in";
    }

    public static int isGLDoubleBuffered() {
	return 1;
    }

    public static int isGLHWAccelerated() {
	return 1;
    }

    public static int isGLOpacityMapSupported() {
	return 1;
    }

    public static int modifySubTexture(int gl_c, int textureHandler, byte[] textureData, int textureWidth, int textureHeight, int xOffset, int yOffset, int format, int compFormat) {
	return 0;
    }

    public static void resetAppearance(int gl_c) {
    }

    public static void resetMaterial(int gl_c) {
    }

    public static void resizeGLContext(int gl_c, int width, int height) {
    }

    public static int setBackgroundColor(int gl_c, int index) {
	return 0;
    }

    public static int setBackgroundImage(int gl_c, int texDesc, int index) {
	return 0;
    }

    public static void setCTM33(int gl_c, float[] ctmMatrix) {
    }

    public static void setCTM34(int gl_c, float[] ctmMatrix, int transformDirty, int clipped) {
    }

    public static void setDiffuseColor(int gl_c, float[] diffuseColor) {
    }

    public static void setEmissiveColor(int gl_c, float[] emissiveColor) {
    }

    public static void setEnvMapBlending(int gl_c, int mode) {
    }

    public static void setEnvMapTint(int gl_c, float[] rgb) {
    }

    public static void setEnvMapType(int gl_c, int type) {
    }

    public static void setFont(int gl_c, String fontName, int weight, int slant) {
    }

    public static void setInvCTM33(int gl_c, float[] invCtmMatrix) {
    }

    public static void setPenColor(int gl_c, int value) {
    }

    public static void setProjMatrix44(int gl_c, float[] projMatrix) {
    }

    public static void setRenderFlags(int gl_c, int mode) {
    }

    public static void setShininess(int gl_c, float value) {
    }

    public static void setSpecularColor(int gl_c, float[] specularColor) {
    }

    public static void setSpecularMapAmount(int gl_c, float value) {
    }

    public static int setTexture(int gl_c, int textureID, int unit, int repeatS, int repeatT, float offsetU, float offsetV, int bilinear) {
	return 0;
    }

    public static void setTransparency(int gl_c, float transparency) {
    }

    public static void setUpLights(int gl_c, float[] value, int size) {
    }

    public static void showFrame(int gl_c) {
	frames++;
    }

}
