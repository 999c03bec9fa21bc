/*
 * Adapts the OGLNativeBridge interface to the static native entry points in OGLJNI by forwarding
 * each call's arguments unchanged and returning the native results, with only the two context
 * methods adding logic of their own. The only per-object state is the context handle:
 * createGLContext stores it, deleteGLContext clears it, and each drawing, state and texture call
 * passes it to OGLJNI as the first argument. Capability and version queries take no handle. A
 * static flag shared by all instances makes the constructor load the native library only until one
 * load has succeeded.
 */
package sylalin.core.awt.ogl.bridgeB3;

/**
 * Declared final, so the handle bookkeeping in createGLContext and deleteGLContext cannot be
 * altered by a subclass.
 */
public final class OGLJNIBridge implements OGLNativeBridge {

    // Handle of the native GL context; 0 when no context exists.
    int gl_c = 0;
    /**
     * Static, so it is shared by every instance in the class loader; it turns true only after
     * loadLibrary returns normally, and nothing in this class resets it.
     */
    static boolean isInited = false;

    /**
     * Returns the native int result as is; this method adds no checking of its own, and the same
     * holds for the other draw and texture calls that return int.
     */
    public int setTexture(int textureID, int unit, int repeatS, int repeatT, float offsetU, float offsetV, int bilinear){
        return OGLJNI.setTexture(gl_c, textureID, unit, repeatS, repeatT, offsetU, offsetV, bilinear);
    }

    public void drawRect(int x, int y, int width, int height, int depth){
        OGLJNI.drawRect(gl_c, x, y, width, height, depth);
    }

    public int setBackgroundImage(int texDesc, int index){
        return OGLJNI.setBackgroundImage(gl_c, texDesc, index);
    }

    public void setEnvMapTint(float rgb[]){
        OGLJNI.setEnvMapTint(gl_c, rgb);
    }

    /**
     * Queries like this one pass no gl_c, so their result does not depend on whether this object
     * holds a context.
     */
    public int isGLHWAccelerated(){
        return OGLJNI.isGLHWAccelerated();
    }

    public int isGLOpacityMapSupported(){
        return OGLJNI.isGLOpacityMapSupported();
    }

    public void drawLine(int x1, int y1, int x2, int y2){
        OGLJNI.drawLine(gl_c, x1, y1, x2, y2);
    }

    public int isGLDoubleBuffered(){
        return OGLJNI.isGLDoubleBuffered();
    }

    public void enableLighting(){
        OGLJNI.enableLighting(gl_c);
    }

    public void disableLighting(){
        OGLJNI.disableLighting(gl_c);
    }

    public void drawString(java.lang.String value, int x, int y){
        OGLJNI.drawString(gl_c, value, x, y);
    }

    public java.lang.String getGLRendererStr(){
        return OGLJNI.getGLRendererStr();
    }

    public void setUpLights(float value[], int size){
        OGLJNI.setUpLights(gl_c, value, size);
    }

    public int getGLZBufferPrecision(){
        return OGLJNI.getGLZBufferPrecision();
    }

    public void resetAppearance(){
        OGLJNI.resetAppearance(gl_c);
    }

    public void beginScene(){
        OGLJNI.beginScene(gl_c);
    }

    public int setBackgroundColor(int index){
        return OGLJNI.setBackgroundColor(gl_c, index);
    }

    public void setSpecularColor(float specularColor[]){
        OGLJNI.setSpecularColor(gl_c, specularColor);
    }

    /**
     * Non-indexed form, where triangleCount tells the native side how many triangles to read from
     * the arrays; the indexed variant below takes indexBuffer and indexCount in place of it.
     */
    public int drawTrianglesColor(float pointArray[], int triangleArray[], float vertexWeight[], float textureCoord[], float perTriangleNormal[], float deviceCoord[], int triangleCount){
        return OGLJNI.drawTrianglesColor(gl_c, pointArray, triangleArray, vertexWeight, textureCoord, perTriangleNormal, deviceCoord, triangleCount);
    }

    public int drawIndexedTrianglesColor(float pointArray[], int triangleArray[], float vertexWeight[], float textureCoord[], float perTriangleNormal[], float deviceCoord[], int indexBuffer[], int indexCount){
        return OGLJNI.drawIndexedTrianglesColor(gl_c, pointArray, triangleArray, vertexWeight, textureCoord, perTriangleNormal, deviceCoord, indexBuffer, indexCount);
    }

    public int deleteTexture(int textureHandler){
        return OGLJNI.deleteTexture(gl_c, textureHandler);
    }

    public void setPenColor(int value){
        OGLJNI.setPenColor(gl_c, value);
    }

    public void drawPanorama(){
        OGLJNI.drawPanorama(gl_c);
    }

    public void setEnvMapType(int type){
        OGLJNI.setEnvMapType(gl_c, type);
    }

    public void setProjMatrix44(float projMatrix[]){
        OGLJNI.setProjMatrix44(gl_c, projMatrix);
    }

    public int drawPoints(float points[], float deviceCoord[], float scale, int pointCount){
        return OGLJNI.drawPoints(gl_c, points, deviceCoord, scale, pointCount);
    }

    public void setCTM33(float ctmMatrix[]){
        OGLJNI.setCTM33(gl_c, ctmMatrix);
    }

    /**
     * The new handle replaces whatever gl_c held, on success and on failure alike, so an earlier
     * context is no longer reachable through this object after another call.
     */
    public boolean createGLContext(int cwindow, int width, int height){
        gl_c = OGLJNI.createGLContext(cwindow, width, height);
        // A zero handle means creation failed: native returns 0, gl_c becomes 0 and false is
        // returned; any other value, such as 5 or even a negative number, is kept and true is
        // returned.
        if(gl_c == 0)
            return false;
        else
            return true;
    }

    public java.lang.String getShoutOGLVersionStr(){
        return OGLJNI.getShoutOGLVersionStr();
    }

    public java.lang.String getGLVersionStr(){
        return OGLJNI.getGLVersionStr();
    }

    public java.lang.String getGLExtensionsStr(){
        return OGLJNI.getGLExtensionsStr();
    }

    public void setRenderFlags(int mode){
        OGLJNI.setRenderFlags(gl_c, mode);
    }

    public void setShininess(float value){
        OGLJNI.setShininess(gl_c, value);
    }

    public void setCTM34(float ctmMatrix[], int transformDirty, int clipped){
        OGLJNI.setCTM34(gl_c, ctmMatrix, transformDirty, clipped);
    }

    public int drawTrianglesTex1(float pointArray[], int triangleArray[], float tx[], int triangleCount){
        return OGLJNI.drawTrianglesTex1(gl_c, pointArray, triangleArray, tx, triangleCount);
    }

    public void setSpecularMapAmount(float value){
        OGLJNI.setSpecularMapAmount(gl_c, value);
    }

    public int drawIndexedTrianglesTex1(float pointArray[], int triangleArray[], float tx[], int indexBuffer[], int indexCount){
        return OGLJNI.drawIndexedTrianglesTex1(gl_c, pointArray, triangleArray, tx, indexBuffer, indexCount);
    }

    // Loads the native library once; a load failure is reported as a NullPointerException.
    public OGLJNIBridge() {
        // Checked on every construction; once one load has succeeded, later instances skip
        // loadLibrary entirely.
        if(!isInited){
            try{
                OGLJNI.loadLibrary();
                // Set only after loadLibrary returns, so a failed load leaves the flag false and
                // the next constructor call tries again.
                isInited = true;
            }catch(Exception ex) {
                // The exception is printed to standard output and then replaced; the thrown
                // NullPointerException carries no message or cause, so the printed line is the
                // only record of the original failure.
                System.out.println(ex);
                throw new NullPointerException();
            }
        }
    }

    public int drawTrianglesMultiTex(float polyData[], int polyIndex[], float tu[], float tv[], float flatNormals[], float pDeviceCoord[], float tangents[], int nofPolys){
        return OGLJNI.drawTrianglesMultiTex(gl_c, polyData, polyIndex, tu, tv, flatNormals, pDeviceCoord, tangents, nofPolys);
    }

    public int drawIndexedTrianglesMultiTex(float polyData[], int polyIndex[], float tu[], float tv[], float flatNormals[], float pDeviceCoord[], float tangents[], int pRenderBuffer[], int nofPolys){
        return OGLJNI.drawIndexedTrianglesMultiTex(gl_c, polyData, polyIndex, tu, tv, flatNormals, pDeviceCoord, tangents, pRenderBuffer, nofPolys);
    }

    public void setTransparency(float transparency){
        OGLJNI.setTransparency(gl_c, transparency);
    }

    /**
     * The byte array goes to the native side as given; this class does not check its length
     * against the width, height or format.
     */
    public int addTexture(int textureHandler, byte textureData[], int textureWidth, int textureHeight, int format, int compFormat, int mipmapLevel){
        return OGLJNI.addTexture(gl_c, textureHandler, textureData, textureWidth, textureHeight, format, compFormat, mipmapLevel);
    }

    public int modifySubTexture(int textureHandler, byte textureData[], int textureWidth, int textureHeight, int xOffset, int yOffset, int format, int compFormat){
        return OGLJNI.modifySubTexture(gl_c, textureHandler, textureData, textureWidth, textureHeight, xOffset, yOffset, format, compFormat);
    }

    public void setInvCTM33(float invCtmMatrix[]){
        OGLJNI.setInvCTM33(gl_c, invCtmMatrix);
    }

    public int getGLMaxTextureSize(){
        return OGLJNI.getGLMaxTextureSize();
    }

    public void showFrame(){
        OGLJNI.showFrame(gl_c);
    }

    public int drawLines(float point[], int indexedCoordArray[], float lineLength[], float deviceCoord[], float scale, int lines){
        return OGLJNI.drawLines(gl_c, point, indexedCoordArray, lineLength, deviceCoord, scale, lines);
    }

    public void setFont(java.lang.String fontName, int weight, int slant){
        OGLJNI.setFont(gl_c, fontName, weight, slant);
    }

    public void setEnvMapBlending(int mode){
        OGLJNI.setEnvMapBlending(gl_c, mode);
    }

    public boolean deleteGLContext(){
        // The native result is read as nonzero meaning success: 1 clears gl_c to 0, while 0 leaves
        // the old handle in place so the delete can be called again.
        boolean flag = OGLJNI.deleteGLContext(gl_c) != 0;
        if(flag) gl_c = 0;
        return flag;
    }

    public java.lang.String getGLVendorStr(){
        return OGLJNI.getGLVendorStr();
    }

    public int getGLExtensions(){
        return OGLJNI.getGLExtensions();
    }

    public void clear(){
        OGLJNI.clear(gl_c);
    }

    public void endScene(){
        OGLJNI.endScene(gl_c);
    }

    /**
     * textureCount and both arrays go to the native side as given; no length check against
     * textureHandler or residentFlag happens here.
     */
    public int areTexturesResident(int textureCount, int textureHandler[], byte residentFlag[]){
        return OGLJNI.areTexturesResident(gl_c, textureCount, textureHandler, residentFlag);
    }

    public int getGLColorDepth(){
        return OGLJNI.getGLColorDepth();
    }

    public int drawTrianglesColorTex1(float pointArray[], int triangleArray[], float vertexWeight[], float textureCoord[], float perTriangleNormal[], float deviceCoord[], float normalTextureCoord[], int triangleCount){
        return OGLJNI.drawTrianglesColorTex1(gl_c, pointArray, triangleArray, vertexWeight, textureCoord, perTriangleNormal, deviceCoord, normalTextureCoord, triangleCount);
    }

    public int drawIndexedTrianglesColorTex1(float pointArray[], int triangleArray[], float texCoordArray[], float normalArray[], float lightingArray[], float deviceCoordArray[], float normalTextureCoord[], int indexBuffer[], int indexCount){
        return OGLJNI.drawIndexedTrianglesColorTex1(gl_c, pointArray, triangleArray, texCoordArray, normalArray, lightingArray, deviceCoordArray, normalTextureCoord, indexBuffer, indexCount);
    }

    public void resetMaterial(){
        OGLJNI.resetMaterial(gl_c);
    }

    public void setDiffuseColor(float diffuseColor[]){
        OGLJNI.setDiffuseColor(gl_c, diffuseColor);
    }

    public void setEmissiveColor(float emissiveColor[]){
        OGLJNI.setEmissiveColor(gl_c, emissiveColor);
    }

    /**
     * Only forwards the new size for the held handle; gl_c itself is not changed by a resize.
     */
    public void resizeGLContext(int width, int height){
        OGLJNI.resizeGLContext(gl_c, width, height);
    }

    public int getGLOpacityMapPrecision(){
        return OGLJNI.getGLOpacityMapPrecision();
    }
}
