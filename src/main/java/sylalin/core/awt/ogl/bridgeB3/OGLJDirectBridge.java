/*
 * Implements OGLNativeBridge by forwarding each call to the static native entry points of
 * OGLJDirect, adding the context handle held in gl_c for the calls that act on a GL context. The
 * native library is loaded once in the static initializer, so constructing an instance does no
 * work. createGLContext must succeed before the state and drawing calls, because those pass gl_c,
 * which stays 0 until then and returns to 0 after a successful deleteGLContext. The capability
 * queries and the child-window calls pass no context, and results from native calls are returned
 * unchanged.
 */
package sylalin.core.awt.ogl.bridgeB3;

/**
 * Bridge class between SylaLin and JDirect.
 */
public final class OGLJDirectBridge implements OGLNativeBridge {

    static {

        // A failed load prints the exception and throws a NullPointerException, so class
        // initialisation fails and the class cannot be used afterwards.
        try {
            OGLJDirect.loadLibrary();
        } catch (Exception ex) {
            System.out.println(ex);
            throw new NullPointerException();
        }
        // currentVersion is set only after the library has loaded.
        currentVersion = 1.0F;
    }
    // The last (active) context version.
    public static float currentVersion;
    static int initCount;
    // Here is the store for the native GL-context identifier.
    int gl_c = 0;

    public OGLJDirectBridge() {
        // Do nothing, we have already done all in the static initializer.
    }

    public boolean createGLContext(int cwindow, int width, int height) {
        // The returned handle is stored even when it is 0, and 0 reports false.
        gl_c = OGLJDirect.createGLContext(cwindow, width, height);
        if (gl_c == 0) {
            return false;
        }
        return true;
    }

    public boolean deleteGLContext() {
        // gl_c is cleared only when the native call returns non-zero; otherwise it still names the
        // context.
        boolean ok = OGLJDirect.deleteGLContext(gl_c) != 0;
        if (ok) {
            gl_c = 0;
        }
        return ok;
    }

    /**
     * Capability and string queries pass no context handle, so they read whatever context the
     * native side has current.
     */
    public int getGLExtensions() {
        return OGLJDirect.getGLExtensions();
    }

    public String getGLVendorStr() {
        // len is passed as the limit for the text the native call writes into ret_str, and a zero
        // result gives an empty string instead.
        int len = 2048;
        StringBuffer ret_str = new StringBuffer(len - 1);
        if (OGLJDirect.getGLVendorStr(len, ret_str) == 0) {
            return "";
        }
        return new String(ret_str);
    }

    public String getGLExtensionsStr() {
        // Same pattern as getGLVendorStr, for the extension list.
        int len = 2048;
        StringBuffer ret_str = new StringBuffer(len - 1);
        if (OGLJDirect.getGLExtensionsStr(len, ret_str) == 0) {
            return "";
        }
        return new String(ret_str);
    }

    public String getGLVersionStr() {
        // Same pattern as getGLVendorStr, for the version text.
        int len = 2048;
        StringBuffer ret_str = new StringBuffer(len - 1);
        if (OGLJDirect.getGLVersionStr(len, ret_str) == 0) {
            return "";
        }
        return new String(ret_str);
    }

    public String getShoutOGLVersionStr() {
        // Same pattern as getGLVendorStr, using the getShoutOGLVersionStr native call.
        int len = 2048;
        StringBuffer ret_str = new StringBuffer(len - 1);
        if (OGLJDirect.getShoutOGLVersionStr(len, ret_str) == 0) {
            return "";
        }
        return new String(ret_str);
    }

    public String getGLRendererStr() {
        // Same pattern as getGLVendorStr, for the renderer text.
        int len = 2048;
        StringBuffer ret_str = new StringBuffer(len - 1);
        if (OGLJDirect.getGLRendererStr(len, ret_str) == 0) {
            return "";
        }
        return new String(ret_str);
    }

    public void resizeGLContext(int width, int height) {
        // The new size is passed through without checks.
        OGLJDirect.resizeGLContext(gl_c, width, height);
    }
    
    public int getGLColorDepth() {
        return OGLJDirect.getGLColorDepth();
    }

    public int getGLZBufferPrecision() {
        return OGLJDirect.getGLZBufferPrecision();
    }

    public int getGLOpacityMapPrecision() {
        return OGLJDirect.getGLOpacityMapPrecision();
    }

    public int getGLMaxTextureSize() {
        return OGLJDirect.getGLMaxTextureSize();
    }

    /**
     * The flag is returned as the native int rather than converted to boolean.
     */
    public int isGLHWAccelerated() {
        return OGLJDirect.isGLHWAccelerated();
    }

    public int isGLDoubleBuffered() {
        return OGLJDirect.isGLDoubleBuffered();
    }

    public int isGLOpacityMapSupported() {
        return OGLJDirect.isGLOpacityMapSupported();
    }

    /**
     * Frame calls pass gl_c, so they need a context from createGLContext.
     */
    public void beginScene() {
        OGLJDirect.beginScene(gl_c);
    }

    public void clear() {
        OGLJDirect.clear(gl_c);
    }

    public void endScene() {
        OGLJDirect.endScene(gl_c);
    }

    public void showFrame() {
        OGLJDirect.showFrame(gl_c);
    }

    public void setRenderFlags(int mode) {
        // Called from OGLPrimitiveRasterizer.setMode before each primitive draw.
        OGLJDirect.setRenderFlags(gl_c, mode);
    }

    public void resetMaterial() {
        // Used by the colour and texture rasterizers; OGLTR_MultiMesh calls resetAppearance
        // instead.
        OGLJDirect.resetMaterial(gl_c);
    }

    public void setTransparency(float transparency) {
        OGLJDirect.setTransparency(gl_c, transparency);
    }

    public void setEmissiveColor(float[] emissiveColor) {
        OGLJDirect.setEmissiveColor(gl_c, emissiveColor);
    }

    public void setDiffuseColor(float[] diffuseColor) {
        OGLJDirect.setDiffuseColor(gl_c, diffuseColor);
    }

    public void setPenColor(int value) {
        OGLJDirect.setPenColor(gl_c, value);
    }

    public void setFont(String fontName, int weight, int slant) {
        OGLJDirect.setFont(gl_c, fontName, weight, slant);
    }

    public void drawString(String value, int x, int y) {
        // The text is wrapped in a new StringBuffer on each call before it is handed to native
        // code.
        OGLJDirect.drawString(gl_c, new StringBuffer(value), x, y);
    }

    public void drawRect(int x, int y, int width, int height, int depth) {
        OGLJDirect.drawRect(gl_c, x, y, width, height, depth);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        OGLJDirect.drawLine(gl_c, x1, y1, x2, y2);
    }

    public void setProjMatrix44(float[] projMatrix) {
        OGLJDirect.setProjMatrix44(gl_c, projMatrix);
    }

    public void setCTM33(float[] ctmMatrix) {
        OGLJDirect.setCTM33(gl_c, ctmMatrix);
    }

    public void setCTM34(float[] ctmMatrix, int transformDirty, int clipped) {
        // transformDirty and clipped arrive as 0 or 1, converted from the render device's boolean
        // flags.
        OGLJDirect.setCTM34(gl_c, ctmMatrix, transformDirty, clipped);
    }

    public void setInvCTM33(float[] invCtmMatrix) {
        OGLJDirect.setInvCTM33(gl_c, invCtmMatrix);
    }

    public void setShininess(float value) {
        OGLJDirect.setShininess(gl_c, value);
    }

    public void setSpecularColor(float[] specularColor) {
        OGLJDirect.setSpecularColor(gl_c, specularColor);
    }

    public void setEnvMapTint(float[] rgb) {
        OGLJDirect.setEnvMapTint(gl_c, rgb);
    }

    public void setEnvMapBlending(int mode) {
        OGLJDirect.setEnvMapBlending(gl_c, mode);
    }

    public void setEnvMapType(int type) {
        OGLJDirect.setEnvMapType(gl_c, type);
    }

    public void setSpecularMapAmount(float value) {
        OGLJDirect.setSpecularMapAmount(gl_c, value);
    }

    public void disableLighting() {
        OGLJDirect.disableLighting(gl_c);
    }

    public void enableLighting() {
        OGLJDirect.enableLighting(gl_c);
    }

    public void resetAppearance() {
        OGLJDirect.resetAppearance(gl_c);
    }

    /**
     * The repeat and bilinear flags arrive as ints, and the native result is returned.
     */
    public int setTexture(int textureID, int unit, int repeatS, int repeatT, float offsetU, float offsetV, int bilinear) {
        return OGLJDirect.setTexture(gl_c, textureID, unit, repeatS, repeatT, offsetU, offsetV, bilinear);
    }

    public void setUpLights(float[] value, int size) {
        // size is passed next to the array; this method does not check it against value.length.
        OGLJDirect.setUpLights(gl_c, value, size);
    }

    public void drawPanorama() {
        OGLJDirect.drawPanorama(gl_c);
    }

    public int setBackgroundImage(int texDesc, int index) {
        return OGLJDirect.setBackgroundImage(gl_c, texDesc, index);
    }

    public int setBackgroundColor(int index) {
        return OGLJDirect.setBackgroundColor(gl_c, index);
    }

    public int drawLines(float[] point, int[] indexedCoordArray, float[] lineLength, float[] deviceCoord, float scale, int lines) {
        // lines is the count taken from IndexedFloatArray.offset by OGLLineSet_Color.
        return OGLJDirect.drawLines(gl_c, point, indexedCoordArray, lineLength, deviceCoord, scale, lines);
    }

    //Primitive mesh rendering
    public int drawPoints(float[] points, float[] deviceCoord, float scale, int pointCount) {
        // pointCount is FloatArray.count, which the caller checks is positive.
        return OGLJDirect.drawPoints(gl_c, points, deviceCoord, scale, pointCount);
    }

    public int drawTrianglesTex1(float[] pointArray, int[] triangleArray, float[] tx, int triangleCount) {
        // OGLTR_Tex1 passes the triangle array's tangents as tx.
        return OGLJDirect.drawTrianglesTex1(gl_c, pointArray, triangleArray, tx, triangleCount);
    }

    public int drawIndexedTrianglesTex1(float[] pointArray, int[] triangleArray, float[] tx, int[] indexBuffer, int indexCount) {
        return OGLJDirect.drawIndexedTrianglesTex1(gl_c, pointArray, triangleArray, tx, indexBuffer, indexCount);
    }

    public int drawTrianglesColorTex1(float[] pointArray, int[] triangleArray, float[] vertexWeight, float[] textureCoord, float[] perTriangleNormal, float[] deviceCoord, float[] normalTextureCoord, int triangleCount) {
        // normalTextureCoord receives the tangents array from OGLTR_ColorTex1.
        return OGLJDirect.drawTrianglesColorTex1(gl_c, pointArray, triangleArray, vertexWeight, textureCoord, perTriangleNormal, deviceCoord, normalTextureCoord, triangleCount);
    }

    public int drawTrianglesColor(float[] pointArray, int[] triangleArray, float[] vertexWeight, float[] textureCoord, float[] perTriangleNormal, float[] deviceCoord, int triangleCount) {
        // Used by OGLTR_Color for whole-array drawing with triangleCount as the count.
        return OGLJDirect.drawTrianglesColor(gl_c, pointArray, triangleArray, vertexWeight, textureCoord, perTriangleNormal, deviceCoord, triangleCount);
    }

    public int drawIndexedTrianglesColor(float[] pointArray, int[] triangleArray, float[] vertexWeight, float[] textureCoord, float[] perTriangleNormal, float[] deviceCoord, int[] indexBuffer, int indexCount) {
        // Indexed form: indexBuffer lists the triangles, and indexCount is the caller-checked
        // nofPolys.
        return OGLJDirect.drawIndexedTrianglesColor(gl_c, pointArray, triangleArray, vertexWeight, textureCoord, perTriangleNormal, deviceCoord, indexBuffer, indexCount);
    }

    public int drawIndexedTrianglesColorTex1(float[] pointArray, int[] triangleArray, float[] texCoordArray, float[] normalArray, float[] lightingArray, float[] deviceCoordArray, float [] normalTextureCoord,int[] indexBuffer, int indexCount) {
        // OGLTR_ColorTex1 passes values, indices, weights, uvs, normals, scratch and tangents in
        // this order, followed by its index buffer and count.
        return OGLJDirect.drawIndexedTrianglesColorTex1(gl_c, pointArray, triangleArray, texCoordArray, normalArray, lightingArray, deviceCoordArray,normalTextureCoord, indexBuffer, indexCount);
    }

    public int drawTrianglesMultiTex(float[] polyData, int[] polyIndex, float[] tu, float[] tv, float[] flatNormals, float[] pDeviceCoord, float[] tangents, int nofPolys) {

        // The last array is the triangle array's tangents. nofPolys is its triangleCount, which the
        // caller checks is positive.
        return OGLJDirect.drawTrianglesMultiTex(gl_c, polyData, polyIndex, tu, tv, flatNormals, pDeviceCoord, tangents, nofPolys);
    }

    public int drawIndexedTrianglesMultiTex(float[] polyData, int[] polyIndex, float[] tu, float[] tv, float[] flatNormals, float[] pDeviceCoord, float [] tangents,int[] pRenderBuffer, int nofPolys) {

        // Indexed form of drawTrianglesMultiTex: pRenderBuffer lists the triangles, and nofPolys
        // is the caller-checked count.
        return OGLJDirect.drawIndexedTrianglesMultiTex(gl_c, polyData, polyIndex, tu, tv, flatNormals, pDeviceCoord,tangents, pRenderBuffer, nofPolys);
    }

    public int addTexture(int textureHandler, byte[] textureData, int textureWidth, int textureHeight, int format, int compFormat, int mipmapLevel) {
        // Uploads textureData for one mipmap level under textureHandler, passing the handle and
        // the native result straight through.
        return OGLJDirect.addTexture(gl_c, textureHandler, textureData, textureWidth, textureHeight, format, compFormat, mipmapLevel);
    }

    public int modifySubTexture(int textureHandler, byte[] textureData, int textureWidth, int textureHeight, int xOffset, int yOffset, int format, int compFormat) {
        // Replaces a region at xOffset, yOffset in an existing texture instead of uploading a
        // whole image.
        return OGLJDirect.modifySubTexture(gl_c, textureHandler, textureData, textureWidth, textureHeight, xOffset, yOffset, format, compFormat);
    }

    public int areTexturesResident(int textureCount, int[] textureHandler, byte[] residentFlag) {
        return OGLJDirect.areTexturesResident(gl_c, textureCount, textureHandler, residentFlag);
    }

    public int deleteTexture(int textureHandler) {
        // Returns the native result code unchanged.
        return OGLJDirect.deleteTexture(gl_c, textureHandler);
    }

    public int createChildWindow(int x, int y, int width, int height, int cwindow, int hdc) {
        // The child-window calls take window and device handles directly and do not use gl_c.
        return OGLJDirect.createChildWindow(x, y, width, height, cwindow, hdc);
    }

    public void destroyChildWindow(int hwnd) {
        OGLJDirect.destroyChildWindow(hwnd);
    }

    public void childWindowMsgPump() {
        // Takes no handle at all, so it acts on whatever child windows the native side holds.
        OGLJDirect.childWindowMsgPump();
    }

    public void moveChildWindow(int hwnd, int x, int y, int width, int height) {
        OGLJDirect.moveChildWindow(hwnd, x, y, width, height);
    }
}
