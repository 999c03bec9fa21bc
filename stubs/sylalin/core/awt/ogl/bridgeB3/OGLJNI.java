/*
 * Stand-in for the native OpenGL library behind OGLJNIBridge, which is a renderer and is not
 * rebuilt here. Its static methods accept every call and answer so that the OpenGL device
 * initialises, takes textures and draws frames; nothing is drawn on screen. For a look at what
 * reached it, it counts the frames shown and keeps the vertices of the last triangles drawn.
 */
package sylalin.core.awt.ogl.bridgeB3;

public class OGLJNI {
    /** The number of frames shown. */
    public static int frames;
    /** The vertex coordinates (x, y, z) of the last triangles drawn. */
    public static float[] triangleVertices;

    private static int contexts;

    public static void loadLibrary() {
    }

    public static int addTexture(int gl_c, int i, byte[] abyte0, int j, int k, int l, int i1, int j1) {
	return 1;
    }

    public static int areTexturesResident(int gl_c, int i, int[] ai, byte[] abyte0) {
	java.util.Arrays.fill(abyte0, (byte) 1);
	return 1;
    }

    public static void beginScene(int gl_c) {
    }

    public static void clear(int gl_c) {
    }

    public static int createGLContext(int i, int j, int k) {
	return ++contexts;
    }

    public static int deleteGLContext(int gl_c) {
	return gl_c != 0 ? 1 : 0;
    }

    public static int deleteTexture(int gl_c, int i) {
	return 0;
    }

    public static void disableLighting(int gl_c) {
    }

    public static int drawIndexedTrianglesColor(int gl_c, float[] af, int[] ai, float[] af1, float[] af2, float[] af3, float[] af4, int[] ai1, int i) {
	triangleVertices = af;
	return 0;
    }

    public static int drawIndexedTrianglesColorTex1(int gl_c, float[] af, int[] ai, float[] af1, float[] af2, float[] af3, float[] af4, float[] af5, int[] ai1, int i) {
	triangleVertices = af;
	return 0;
    }

    public static int drawIndexedTrianglesMultiTex(int gl_c, float[] af, int[] ai, float[] af1, float[] af2, float[] af3, float[] af4, float[] af5, int[] ai1, int i) {
	triangleVertices = af;
	return 0;
    }

    public static int drawIndexedTrianglesTex1(int gl_c, float[] af, int[] ai, float[] af1, int[] ai1, int i) {
	triangleVertices = af;
	return 0;
    }

    public static void drawLine(int gl_c, int i, int j, int k, int l) {
    }

    public static int drawLines(int gl_c, float[] af, int[] ai, float[] af1, float[] af2, float f, int i) {
	return 0;
    }

    public static void drawPanorama(int gl_c) {
    }

    public static int drawPoints(int gl_c, float[] af, float[] af1, float f, int i) {
	return 0;
    }

    public static void drawRect(int gl_c, int i, int j, int k, int l, int i1) {
    }

    public static void drawString(int gl_c, String s, int i, int j) {
    }

    public static int drawTrianglesColor(int gl_c, float[] af, int[] ai, float[] af1, float[] af2, float[] af3, float[] af4, int i) {
	triangleVertices = af;
	return 0;
    }

    public static int drawTrianglesColorTex1(int gl_c, float[] af, int[] ai, float[] af1, float[] af2, float[] af3, float[] af4, float[] af5, int i) {
	triangleVertices = af;
	return 0;
    }

    public static int drawTrianglesMultiTex(int gl_c, float[] af, int[] ai, float[] af1, float[] af2, float[] af3, float[] af4, float[] af5, int i) {
	triangleVertices = af;
	return 0;
    }

    public static int drawTrianglesTex1(int gl_c, float[] af, int[] ai, float[] af1, int i) {
	triangleVertices = af;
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

    public static int modifySubTexture(int gl_c, int i, byte[] abyte0, int j, int k, int l, int i1, int j1, int k1) {
	return 0;
    }

    public static void resetAppearance(int gl_c) {
    }

    public static void resetMaterial(int gl_c) {
    }

    public static void resizeGLContext(int gl_c, int i, int j) {
    }

    public static int setBackgroundColor(int gl_c, int i) {
	return 0;
    }

    public static int setBackgroundImage(int gl_c, int i, int j) {
	return 0;
    }

    public static void setCTM33(int gl_c, float[] af) {
    }

    public static void setCTM34(int gl_c, float[] af, int i, int j) {
    }

    public static void setDiffuseColor(int gl_c, float[] af) {
    }

    public static void setEmissiveColor(int gl_c, float[] af) {
    }

    public static void setEnvMapBlending(int gl_c, int i) {
    }

    public static void setEnvMapTint(int gl_c, float[] af) {
    }

    public static void setEnvMapType(int gl_c, int i) {
    }

    public static void setFont(int gl_c, String s, int i, int j) {
    }

    public static void setInvCTM33(int gl_c, float[] af) {
    }

    public static void setPenColor(int gl_c, int i) {
    }

    public static void setProjMatrix44(int gl_c, float[] af) {
    }

    public static void setRenderFlags(int gl_c, int i) {
    }

    public static void setShininess(int gl_c, float f) {
    }

    public static void setSpecularColor(int gl_c, float[] af) {
    }

    public static void setSpecularMapAmount(int gl_c, float f) {
    }

    public static int setTexture(int gl_c, int i, int j, int k, int l, float f, float f1, int i1) {
	return 0;
    }

    public static void setTransparency(int gl_c, float f) {
    }

    public static void setUpLights(int gl_c, float[] af, int i) {
    }

    public static void showFrame(int gl_c) {
	frames++;
    }

}
