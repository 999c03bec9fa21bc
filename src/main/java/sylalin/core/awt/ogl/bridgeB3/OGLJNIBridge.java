package sylalin.core.awt.ogl.bridgeB3;

/**
 * Forwards every call to the static OGLJNI methods. Each instance owns one context handle in gl_c
 * and passes it to all drawing, state and texture calls. Capability and version queries pass no
 * handle.
 */
public final class OGLJNIBridge implements OGLNativeBridge {

    // Handle of the native GL context; 0 when no context exists.
    int gl_c = 0;
    /**
     * Shared by all instances, so only the first successful construction loads the library. It is
     * set only after loadLibrary returns, so a failed load leaves it false and the next
     * construction tries again.
     */
    static boolean isInited = false;

    public int setTexture(int i, int j, int k, int l, float f, float f1, int i1){
        // Like every context call, this passes gl_c as it stands, which is 0 before
        // createGLContext succeeds or after deleteGLContext.
        return OGLJNI.setTexture(gl_c, i, j, k, l, f, f1, i1);
    }

    public void drawRect(int i, int j, int k, int l, int i1){
        OGLJNI.drawRect(gl_c, i, j, k, l, i1);
    }

    public int setBackgroundImage(int i, int j){
        return OGLJNI.setBackgroundImage(gl_c, i, j);
    }

    public void setEnvMapTint(float af[]){
        OGLJNI.setEnvMapTint(gl_c, af);
    }

    /**
     * Asked without a handle, so the answer does not depend on this instance's context.
     */
    public int isGLHWAccelerated(){
        return OGLJNI.isGLHWAccelerated();
    }

    public int isGLOpacityMapSupported(){
        return OGLJNI.isGLOpacityMapSupported();
    }

    public void drawLine(int i, int j, int k, int l){
        OGLJNI.drawLine(gl_c, i, j, k, l);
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

    public void drawString(java.lang.String s, int i, int j){
        OGLJNI.drawString(gl_c, s, i, j);
    }

    public java.lang.String getGLRendererStr(){
        return OGLJNI.getGLRendererStr();
    }

    public void setUpLights(float af[], int i){
        OGLJNI.setUpLights(gl_c, af, i);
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

    public int setBackgroundColor(int i){
        return OGLJNI.setBackgroundColor(gl_c, i);
    }

    public void setSpecularColor(float af[]){
        OGLJNI.setSpecularColor(gl_c, af);
    }

    public int drawTrianglesColor(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], int i){
        // The native int result is passed back as is; this class does not check it.
        return OGLJNI.drawTrianglesColor(gl_c, af, ai, af1, af2, af3, af4, i);
    }

    public int drawIndexedTrianglesColor(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], int ai1[], int i){
        return OGLJNI.drawIndexedTrianglesColor(gl_c, af, ai, af1, af2, af3, af4, ai1, i);
    }

    public int deleteTexture(int i){
        return OGLJNI.deleteTexture(gl_c, i);
    }

    public void setPenColor(int i){
        OGLJNI.setPenColor(gl_c, i);
    }

    public void drawPanorama(){
        OGLJNI.drawPanorama(gl_c);
    }

    public void setEnvMapType(int i){
        OGLJNI.setEnvMapType(gl_c, i);
    }

    public void setProjMatrix44(float af[]){
        OGLJNI.setProjMatrix44(gl_c, af);
    }

    public int drawPoints(float af[], float af1[], float f, int i){
        return OGLJNI.drawPoints(gl_c, af, af1, f, i);
    }

    public void setCTM33(float af[]){
        OGLJNI.setCTM33(gl_c, af);
    }

    public boolean createGLContext(int i, int j, int k){
        // gl_c takes the native result even when it fails, so after a false return it is 0.
        gl_c = OGLJNI.createGLContext(i, j, k);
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

    public void setRenderFlags(int i){
        OGLJNI.setRenderFlags(gl_c, i);
    }

    public void setShininess(float f){
        OGLJNI.setShininess(gl_c, f);
    }

    public void setCTM34(float af[], int i, int j){
        OGLJNI.setCTM34(gl_c, af, i, j);
    }

    public int drawTrianglesTex1(float af[], int ai[], float af1[], int i){
        return OGLJNI.drawTrianglesTex1(gl_c, af, ai, af1, i);
    }

    public void setSpecularMapAmount(float f){
        OGLJNI.setSpecularMapAmount(gl_c, f);
    }

    public int drawIndexedTrianglesTex1(float af[], int ai[], float af1[], int ai1[], int i){
        return OGLJNI.drawIndexedTrianglesTex1(gl_c, af, ai, af1, ai1, i);
    }

    // Loads the native library once; a load failure is reported as a NullPointerException.
    public OGLJNIBridge() {
        if(!isInited){
            // Only Exception subclasses are converted here; an Error thrown by loadLibrary reaches
            // the caller unchanged.
            try{
                OGLJNI.loadLibrary();
                isInited = true;
            }catch(Exception ex) {
                // Printed here because the NullPointerException thrown next carries no message or
                // cause.
                System.out.println(ex);
                throw new NullPointerException();
            }
        }
    }

    public int drawTrianglesMultiTex(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int i){
        return OGLJNI.drawTrianglesMultiTex(gl_c, af, ai, af1, af2, af3, af4, af5, i);
    }

    public int drawIndexedTrianglesMultiTex(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int ai1[], int i){
        return OGLJNI.drawIndexedTrianglesMultiTex(gl_c, af, ai, af1, af2, af3, af4, af5, ai1, i);
    }

    public void setTransparency(float f){
        OGLJNI.setTransparency(gl_c, f);
    }

    public int addTexture(int i, byte abyte0[], int j, int k, int l, int i1, int j1){
        return OGLJNI.addTexture(gl_c, i, abyte0, j, k, l, i1, j1);
    }

    public int modifySubTexture(int i, byte abyte0[], int j, int k, int l, int i1, int j1, int k1){
        return OGLJNI.modifySubTexture(gl_c, i, abyte0, j, k, l, i1, j1, k1);
    }

    public void setInvCTM33(float af[]){
        OGLJNI.setInvCTM33(gl_c, af);
    }

    public int getGLMaxTextureSize(){
        return OGLJNI.getGLMaxTextureSize();
    }

    public void showFrame(){
        OGLJNI.showFrame(gl_c);
    }

    public int drawLines(float af[], int ai[], float af1[], float af2[], float f, int i){
        return OGLJNI.drawLines(gl_c, af, ai, af1, af2, f, i);
    }

    public void setFont(java.lang.String s, int i, int j){
        OGLJNI.setFont(gl_c, s, i, j);
    }

    public void setEnvMapBlending(int i){
        OGLJNI.setEnvMapBlending(gl_c, i);
    }

    public boolean deleteGLContext(){
        boolean flag = OGLJNI.deleteGLContext(gl_c) != 0;
        // A nonzero native result means the context was released; when it is 0 the handle is kept.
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

    public int areTexturesResident(int i, int ai[], byte abyte0[]){
        return OGLJNI.areTexturesResident(gl_c, i, ai, abyte0);
    }

    public int getGLColorDepth(){
        return OGLJNI.getGLColorDepth();
    }

    public int drawTrianglesColorTex1(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int i){
        return OGLJNI.drawTrianglesColorTex1(gl_c, af, ai, af1, af2, af3, af4, af5, i);
    }

    public int drawIndexedTrianglesColorTex1(float af[], int ai[], float af1[], float af2[], float af3[], float af4[], float af5[], int ai1[], int i){
        return OGLJNI.drawIndexedTrianglesColorTex1(gl_c, af, ai, af1, af2, af3, af4, af5, ai1, i);
    }

    public void resetMaterial(){
        OGLJNI.resetMaterial(gl_c);
    }

    public void setDiffuseColor(float af[]){
        OGLJNI.setDiffuseColor(gl_c, af);
    }

    public void setEmissiveColor(float af[]){
        OGLJNI.setEmissiveColor(gl_c, af);
    }

    public void resizeGLContext(int i, int j){
        OGLJNI.resizeGLContext(gl_c, i, j);
    }

    public int getGLOpacityMapPrecision(){
        return OGLJNI.getGLOpacityMapPrecision();
    }
}
