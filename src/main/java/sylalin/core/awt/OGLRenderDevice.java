/*
 * Drives a native OpenGL bridge for the renderer. At construction, selectBridge picks a JDirect or
 * JNI bridge from the JVM vendor, and throws if the bridge classes are missing. initDevice creates
 * the GL context on the component, either through a child window run on its own message-pumping
 * thread or through a drawing-surface handle on Windows, and initialization happens lazily in
 * isShadowed. isOpaque calls beginScene, isLit runs the post effects and endScene, and isValid
 * draws overlays into the back buffer, calls showFrame and does texture upkeep. Textures live in a
 * slot table whose index is the native texture id, and a per-frame resident list lets
 * unloadUnusedTextures free or shrink textures when hardware memory runs short.
 */
package sylalin.core.awt;

import com.ms.awt.GraphicsX;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import sylalin.core.BaseAppearance;
import sylalin.core.DirectionalLight;
import sylalin.core.Field;
import sylalin.core.MultiAppearance;
import sylalin.core.PostRenderEffect;
import sylalin.core.ShoutRenderer;
import sylalin.core.TextureMap;
import sylalin.core.TriangleArray;
import sylalin.core.awt.ogl.bridgeB3.OGLJDirectBridge;
import sylalin.core.awt.ogl.bridgeB3.OGLJNIBridge;
import sylalin.core.awt.ogl.bridgeB3.OGLNativeBridge;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;
import sun.awt.Win32DrawingSurface;

public final class OGLRenderDevice
        extends AbstractRenderer
        implements Runnable {

    /**
     * Static, so it is shared by every instance. selectBridge sets it from the java.vendor
     * property whenever a device is built. When true, the JDirect bridge is used and the GL
     * context lives in a child window driven by run.
     */
    protected static boolean isMicrosoftVm = false;

    // The hardware rendering engine
    public OGLNativeBridge nativeBridge = selectBridge();

    /**
     * Kept so the background can be uploaded and bound again after textures are dropped, in
     * isValid and unloadUnusedTextures.
     */
    TextureMap backgroundMap = null;
    boolean backgroundScaled = false;

    /**
     * Bit masks tested against getGLExtensions(): flagOne in isExtensionOneSupported and flagTwo
     * in isSupported.
     */
    public static final int flagOne = 1;
    public static final int flagTwo = 2;
    public static final int flagFour = 4;

    /**
     * textureCount is one past the highest slot ever handed out and not trimmed. freeTextureSlots
     * counts holes below it, which copyFrom fills before it appends.
     */
    protected int textureCount = 0;
    protected int freeTextureSlots = 0;
    protected TextureMap[] textures = null;
    /**
     * Growth step shared by textures, textureHasAlpha and residentTextureIds.
     */
    protected static final int textureChunkSize = 32;

    /**
     * Parallel to textures; holds textureMap.isReleased() as it was when the slot was claimed.
     * findTextureSlot matches on both the map and this flag, so the same map with a changed flag
     * gets a new slot.
     */
    protected boolean[] textureHasAlpha = null;

    /**
     * Slot ids used in the current frame, with no duplicates. resetFrame and unloadUnusedTextures
     * set residentCount back to 0.
     */
    protected int residentCount = 0;
    protected int[] residentTextureIds = null;
    /**
     * Scratch buffers for unloadUnusedTextures: the flags returned by areTexturesResident and the
     * per-entry sizes to sort. Each is reallocated only when shorter than residentCount.
     */
    private byte[] residentFlags = null;
    private int[] textureSizes = null;

    /**
     * Set to true only as the last step of a successful initDevice. reset clears it, so the next
     * isShadowed initializes again.
     */
    boolean initialized = false;
    /**
     * Geometry of the child window. startChildWindow fills these fields and run reads them on the
     * child thread.
     */
    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowHeight;
    private boolean windowFlag = false;
    /**
     * Handshake with the child-window thread. childThreadRunning is true while run owns the
     * window, and setting childWindowRequested asks run to destroy the window and return.
     */
    private boolean childThreadRunning = false;
    private boolean childWindowRequested = false;
    protected Container containerComponent = null;
    /**
     * Handle passed to nativeBridge.createGLContext. It is set by acquireDrawingHdc or by run, and
     * 0 means no window is available.
     */
    int windowHandle = 0;
    /**
     * hdc of the component's Graphics, which startChildWindow obtains and run passes to
     * createChildWindow.
     */
    int deviceContext = 0;
    boolean contextCreated = false;
    protected boolean useChildWindow = true;
    protected boolean doubleBufferRequested = true;
    protected boolean ready = true;
    /**
     * Set by setWidth and setHeight; the next isShadowed resizes the context and clears it.
     */
    protected boolean sizeChanged = false;
    protected Dimension viewport = null;
    boolean backgroundPending = false;

    private OGLGraphics backBuffer;
    /**
     * Stays 256 until initDevice asks the bridge. uploadTexture clamps each texture dimension to
     * this value.
     */
    private int maxTextureSize = 256;
    private String rendererVersion = "";

    private static final int MODE_IDLE = 0;
    private static final int MODE_INIT = 1;
    private static final int MODE_RUN = 2;
    private static final int MODE_STOP = 3;
    /**
     * 1 for Windows, 3 for Mac OS and 2 for anything else, set by selectBridge. Only the Windows
     * value changes the path in createGLContext.
     */
    private static int osType = 0;

    private static final String bridgePackage = "sylalin.core.awt.ogl.bridgeB3.";
    private static final String installMessage = "Please install OpenGL hardware acceleration for SylaLin...";

    /**
     * drawingOverlay is true when this isValid pass draws the progress box (context.counts[3] ==
     * 1), and previousOverlay holds the previous pass's value. When the box goes away, the whole
     * buffer is cleared once.
     */
    boolean drawingOverlay = false;
    boolean previousOverlay = false;

    /**
     * Time of the last unloadUnusedTextures check; isValid runs that check at most once every 500
     * ms.
     */
    long lastCheckTime = 0;
    /**
     * Color depth read when the context was created. When it differs from the bridge's current
     * value, or colorDepthChanged is set, isValid reloads every texture.
     */
    int colorDepth;
    boolean colorDepthChanged = false;

    private Font smallFont = new Font("Dialog", Font.PLAIN, 12);
    private Font boldFont = new Font("Dialog", Font.BOLD, 12);


    /**
     * Last colour set by assemblySpot.
     */
    Color fillColor = new Color(0, 0, 0);

    /**
     * Slot ids of the six panorama faces written by updateVisibility, with -1 for a disabled face.
     * cubeFaceCount is 6 once they are set and 0 after resetFrame, and isPanoramaTexture requires
     * it to be nonzero.
     */
    private int[] cubeFaceIds = null;
    private int cubeFaceCount = 0;
    /**
     * Slot ids of cube environment maps, appended six faces at a time; only the first envMapCount
     * entries are valid. findCubeFace maps an id back to its group of six.
     */
    private int[] envMapIds = null;
    private int envMapCount = 0;
    private static final int cubeFaceTotal = 6;

    /**
     * A 12-float matrix. transformVertices and transformPoints read only entries 2, 5, 8 and 11
     * from their matrix argument to compute depth.
     */
    public final float[] transformMatrix = new float[12];
    public boolean transformDirty;
    public boolean transformClipped;

    /**
     * Each light uses six floats: its negated direction x, y, z, then colour r, g, b.
     * lightDataSize leaves room for eight lights, which is 48 floats.
     */
    protected static final int lightStride = 6;
    protected static final int lightDataSize = 8 * lightStride;
    public int lightCount = 0;
    protected final float[] lightData = new float[lightDataSize];
    /**
     * True until the over-eight-lights warning has been printed once; collectLights then clears
     * it.
     */
    private boolean lightWarningShown = true;

    /**
     * Stores the map and flag even when there is no bridge, so they can be replayed later.
     * uploadTexture returns an existing slot if the map is already loaded, and that slot is handed
     * to the bridge with the stretch flag. A null map clears the background with slot -1.
     */
    public final void render(TextureMap textureMap, boolean stretch) {
        backgroundMap = textureMap;
        backgroundScaled = stretch;
        if (nativeBridge == null) return;
        if (textureMap != null) {
            int slot = uploadTexture(textureMap);
            nativeBridge.setBackgroundImage(slot, (stretch ? 1 : 0));
        } else
            nativeBridge.setBackgroundImage(-1, 0);
    }

    /**
     * Gets the component peer's drawing-surface info and locks it around each access, first to get
     * the Win32 surface and then to read its HDC into windowHandle. windowHandle stays 0 when the
     * peer gives no Win32 surface.
     */
    void acquireDrawingHdc() {
        Win32DrawingSurface dsSurface = null;
        windowHandle = 0;

        DrawingSurfaceInfo info = ((DrawingSurface) component.getPeer()).getDrawingSurfaceInfo();
        if (info != null) {
            info.lock();
            dsSurface = (Win32DrawingSurface) info.getSurface();
            info.unlock();
        }

        if (dsSurface != null) {
            info.lock();
            windowHandle = dsSurface.getHDC();
            info.unlock();
        } else
            System.out.println("createGLContext failed, the given Component is NOT a Window-Component\n");
    }

    /**
     * This getter and the other small bridge getters return an empty string or 0 when there is no
     * bridge.
     */
    private final String getGLVersion() {
        if (nativeBridge == null) return "";
        return nativeBridge.getGLVersionStr();
    }

    private final String getShoutOGLVersion() {
        if (nativeBridge == null) return "";
        return nativeBridge.getShoutOGLVersionStr();
    }

    private final int getZBufferPrecision() {
        if (nativeBridge != null) return nativeBridge.getGLZBufferPrecision();
        return 0;
    }

    /**
     * If the bridge wrapper class is missing, loadBridgeClass throws NullPointerException and the
     * exception leaves this method. If only the native class is missing, the install message is
     * printed. Every failure ends in the NullPointerException below, so building the device fails
     * instead of leaving nativeBridge null.
     */
    private final OGLNativeBridge createDirectBridge() {
        final String bridge = "OGLJDirectBridge";
        boolean available = true;

        loadBridgeClass(bridgePackage + bridge);

        try {
            loadBridgeClass(bridgePackage + "OGLJDirect");
        } catch (NullPointerException ex) {
            System.out.println(installMessage);
            available = false;
        }

        if (available) {
            OGLNativeBridge target = null;

            try {
                target = new OGLJDirectBridge();
            } catch (Exception | Error ex) {
                System.out.println("Error initializing JDirect bridge...");
                System.out.println(ex);
            }

            if (target != null) return target;
        }
        throw new NullPointerException();
    }

    /**
     * True when the bridge reports the flagTwo bit in its extension mask.
     */
    public final boolean isSupported() {
        if (nativeBridge != null)
            if ((nativeBridge.getGLExtensions() & flagTwo) != 0) return true;
        return false;
    }

    /**
     * Stored as the inherited clearColor and passed to the bridge as the background colour.
     */
    public final void setRenderMode(int colorBuffer) {
        this.clearColor = colorBuffer;
        if (nativeBridge != null) nativeBridge.setBackgroundColor(colorBuffer);
    }

    /**
     * Acts only when a window handle exists and a context was created. contextCreated is cleared
     * even when the native delete fails, so a failure returns false and the delete is not tried
     * again.
     */
    public final boolean deleteContext() {
        boolean status = true;

        if ((windowHandle != 0) && contextCreated) {
            if (!nativeBridge.deleteGLContext()) {
                System.out.println("OGLRenderDevice:: OGL context cleanUp failed !");
                status = false;
            }
            contextCreated = false;
        }
        return status;
    }

    /**
     * Ids outside 0..textureCount-1 only print a warning. The native texture is deleted only when
     * the slot still holds a map.
     */
    public final void deleteTexture(int texId) {
        if ((textures == null) || (nativeBridge == null)) return;

        if (texId < 0 || texId >= textureCount) {
            System.out.println("Warning: attempt to delete unallocated texture " + texId + "!");
            return;
        }

        if (textures[texId] != null) {
            textures[texId] = null;
            nativeBridge.deleteTexture(texId);
        }

        // freeTextureSlots increases only when textures in the middle are deleted...
        if (texId == textureCount - 1)
            textureCount--;
        else
            ++freeTextureSlots;
    }

    /**
     * Binds the six panorama faces to texture units 3 to 8 (index + 3) and records each face's id
     * in cubeFaceIds. A disabled face unbinds its unit and records -1. When verbose is set, each
     * enabled face is unbound right after its upload, so -1 is recorded. enabled and maps must
     * each have at least six entries.
     */
    public final void updateVisibility(boolean[] enabled, TextureMap[] maps, boolean flag) {
        if ((nativeBridge == null)) return;
        if ((cubeFaceIds == null)) cubeFaceIds = new int[cubeFaceTotal];

        int index = 0;
        do {
            int texid = 0;

            if (enabled[index]) {
                texid = setTexture(maps[index], index + 3, false, false, 0, 0, flag);
                if (verbose) texid = setTexture(null, index + 3, false, false, 0, 0, false);
            } else {
                texid = setTexture(null, index + 3, false, false, 0, 0, false);
            }
            cubeFaceIds[index] = texid;
        }
        while (++index < cubeFaceTotal);
        cubeFaceCount = cubeFaceTotal;
    }

    /**
     * Does the same per-face upload as updateVisibility, but appends the six ids at envMapCount so
     * that more than one cube map can be set in a frame. The array grows when it cannot hold
     * another group: with envMapCount 6 and length 6, it becomes 12 long before the second group
     * is written.
     */
    public final void appendSixTextures(boolean[] enabled, TextureMap[] maps, boolean flag) {
        if ((nativeBridge == null)) return;
        if (envMapIds == null) {
            envMapIds = new int[cubeFaceTotal];
        } else {
            if ((envMapCount + cubeFaceTotal) >= envMapIds.length) {
                int[] holder = new int[envMapCount + cubeFaceTotal];
                System.arraycopy(envMapIds, 0, holder, 0, envMapIds.length);
                envMapIds = holder;
            }
        }
        int index = 0;
        do {
            int slot = 0;
            if (enabled[index]) {
                slot = setTexture(maps[index], index + 3, false, false, 0, 0, flag);
                if (verbose) slot = setTexture(null, index + 3, false, false, 0, 0, false);
            } else {
                slot = setTexture(null, index + 3, false, false, 0, 0, false);
            }
            envMapIds[envMapCount++] = slot;
        }
        while (++index < cubeFaceTotal);
    }

    /**
     * Does nothing before initialization or when useChildWindow is false. The JNI path resizes the
     * GL context itself. The child-window path moves the child window to the component's screen
     * position at the new size, and any exception there is ignored, leaving the window as it was.
     */
    public final void setResizeContext(int width, int height) {
        if ((!initialized) || (!useChildWindow)) return;

        if (!isMicrosoftVm) {
            System.out.println("Resizing GLContext to " + width + "x" + height);
            nativeBridge.resizeGLContext(width, height);
            System.out.println("GLContext Resized");
        } else {
            try {
                Point p = component.getLocationOnScreen();
                OGLJDirectBridge bridge = (OGLJDirectBridge) nativeBridge;
                bridge.moveChildWindow(windowHandle, p.x, p.y, width, height);
            }
            catch (Exception ex) {
            }
        }
    }

    public final boolean isDoubleBufferRequested() {
        return doubleBufferRequested;
    }

    /**
     * Runs each post effect whose applyBeforeAlphaPrimitives() equals beforeAlpha over the back
     * buffer, but not while the overlay is being drawn. It returns whether any effects are
     * registered, not whether one ran. isLit uses this after its second pass to decide whether to
     * clear the list.
     */
    protected final boolean prepare(boolean beforeAlpha) {
        if (postEffects.size() == 0) return false;

        for (int index = 0; index < postEffects.size(); index++) {
            PostRenderEffect effect = ((PostRenderEffect) postEffects.elementAt(index));
            if (effect.applyBeforeAlphaPrimitives() == beforeAlpha) {
                if (!drawingOverlay) effect.filter(backBuffer, null, null, width, height);
            }
        }
        return true;
    }

    protected final void clearPostEffects() {
        postEffects.removeAllElements();
    }

    // quicksort of values, keeping the entries of other in the same order
    private static void sortTextures(int[] values, int[] other, int low, int high) {
        int indexA = low;
        int indexB = high;

        if (high > low) {
            // The partition swaps values and other together, and low and high are inclusive. Trace
            // for values {3,1,2} with other {a,b,c}: the pivot is 1, so indices 0 and 1 swap,
            // giving {1,3,2} and {b,a,c}. Recursing on 1..2 with pivot 3 swaps indices 1 and 2,
            // which ends at {1,2,3} and {b,c,a}.
            int pivot = values[(low + high) / 2];

            while (indexA <= indexB) {
                while ((indexA < high) && (values[indexA] < pivot)) indexA++;
                while ((indexB > low) && (values[indexB] > pivot)) indexB--;
                if (indexA <= indexB) {
                    swapEntries(values, other, indexA, indexB);
                    indexA++;
                    indexB--;
                }
            }
            if (low < indexB) {
                sortTextures(values, other, low, indexB);
            }
            if (indexA < high) {
                sortTextures(values, other, indexA, high);
            }
        }
    }

    /**
     * The window handle is obtained only while no context exists: through a child window on the
     * JDirect path, or from the drawing surface on Windows. Otherwise windowHandle is used as it
     * is. Exceptions are logged and give false. On success, the colour depth is recorded so that
     * isValid can notice a later change.
     */
    public final boolean createGLContext() {
        if (nativeBridge == null) {
            System.out.println("OGLRenderDevice.createGLContext(): Could not create a GL context, native_bridge is null!");
            return false;
        }

        try {
            if (!contextCreated) {
                if (isMicrosoftVm) {
                    startChildWindow();
                } else if (OGLRenderDevice.osType == 1) {
                    acquireDrawingHdc();
                }
            }

            contextCreated = nativeBridge.createGLContext(windowHandle, doubleBufferRequested ? 1 : 0, 0);
            if (!contextCreated) {
                if (isMicrosoftVm) {
                    // ask the child window thread to quit and wait for it
                    childWindowRequested = true;
                    // Polls every 100 ms until run clears childThreadRunning after destroying its
                    // window.
                    while (childThreadRunning) {
                        try {
                            Thread.currentThread();
                            Thread.sleep(100L);
                        } catch (Exception ex) {
                        }
                    }
                    initialized = false;
                }
                System.out.println("OGLRenderDevice.createGLContext(): Could not create a GL context");
                return false;
            }
        }
        catch (Exception ex) {
            System.out.println("OGLRenderDevice.createGLContext(): An exception was thrown while creating a GL context");
            System.out.println(ex);
            ex.printStackTrace();
            return false;
        }
        colorDepth = nativeBridge.getGLColorDepth();
        return true;
    }

    /**
     * The first call allocates 32 entries and then appends. When holes are counted, the first null
     * slot below textureCount is reused. If none is found, the counter was stale and is reset
     * before appending. A full table grows by 32: at textureCount 32 and length 32, the arrays
     * become 64 long, the map goes into slot 32, and 33 is the new count.
     */
    private final int copyFrom(TextureMap textureMap) {
        if (textures == null) {
            textures = new TextureMap[textureChunkSize];
            textureHasAlpha = new boolean[textureChunkSize];
        } else if (freeTextureSlots > 0) {
            for (int slot = 0; slot < textureCount; slot++) {
                if (textures[slot] == null) {
                    textures[slot] = textureMap;
                    textureHasAlpha[slot] = textureMap.isReleased();
                    freeTextureSlots--;
                    return slot;
                }
            }
            freeTextureSlots = 0;
        }
        int length = textures.length;

        if (textureCount >= length) {
            TextureMap[] grownTextures = new TextureMap[textureCount + textureChunkSize];
            boolean[] grownAlpha = new boolean[textureCount + textureChunkSize];
            System.arraycopy(textures, 0, grownTextures, 0, length);
            System.arraycopy(textureHasAlpha, 0, grownAlpha, 0, length);
            textures = grownTextures;
            textureHasAlpha = grownAlpha;
        }
        textures[textureCount] = textureMap;
        textureHasAlpha[textureCount] = textureMap.isReleased();
        return textureCount++;
    }

    /**
     * Switches lights off and passes render flag value 16 to the bridge. It is used at the start
     * of a frame and around each post-effect pass in isLit.
     */
    private final void resetRenderState() {
        nativeBridge.setUpLights(null, 0);
        nativeBridge.setRenderFlags(16);
    }

    /**
     * Ignores -1, which is what a failed upload returns. Because the counts are reset every frame,
     * a zero count starts again at index 0 and overwrites the old contents. Duplicates are found
     * by a linear scan, and the array grows by 32 when full.
     */
    private final void addResidentTexture(int texId) {
        if (texId == -1) return;

        if (residentTextureIds == null) {
            residentTextureIds = new int[textureChunkSize];
            residentTextureIds[0] = texId;
            residentCount = 1;
            return;
        }
        if (residentCount <= 0) {
            residentTextureIds[0] = texId;
            residentCount = 1;
            return;
        }

        for (int index = residentCount - 1; index >= 0; index--) {
            if (residentTextureIds[index] == texId) return;
        }
        if (residentCount >= residentTextureIds.length) {
            int[] grown = new int[residentCount + textureChunkSize];
            System.arraycopy(residentTextureIds, 0, grown, 0, residentTextureIds.length);
            residentTextureIds = grown;
        }
        residentTextureIds[residentCount++] = texId;
    }

    /**
     * Linear search of this frame's resident list. Ids outside the slot table count as not
     * resident.
     */
    private final boolean isResidentTexture(int texId) {
        if ((residentTextureIds != null) && (texId >= 0) && (texId < textureCount)) {
            for (int index = 0; index < residentCount; index++) {
                if (residentTextureIds[index] == texId) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Turns ClassNotFoundException into a NullPointerException with a message. The bridge
     * factories catch exactly that type to tell that a class is missing.
     */
    private static void loadBridgeClass(String className) {
        try {
            Class.forName(className);
            return;
        }
        catch (ClassNotFoundException ex) {
            System.out.println(ex);
            throw new NullPointerException("Could not find " + className + " class");
        }
    }

    /**
     * Returns false before initialization or when drawing or showFrame throws UnknownError.
     * Otherwise it draws the overlays that the context.counts values select, shows the frame, and
     * either reloads all textures after a colour-depth change or runs the throttled unload check.
     */
    public final boolean isValid() {
        if (!initialized) return false;
        try {
            previousOverlay = drawingOverlay;
            drawingOverlay = false;
            // The overlay is drawn only when counts[3] is 1 and a back buffer exists, and the
            // buffer is cleared to black first.
            if ((context.counts[3] == 1) && (backBuffer != null)) drawingOverlay = true;

            if (drawingOverlay) {
                backBuffer.setColor(Color.black);
                backBuffer.fillRect(0, 0, width, height);
            }

            // Together the two tests mean counts[4] is at least 100. remaining starts at counts[0]
            // minus 16 times counts[2] and drops by counts[2] for each line drawn. So at most 30
            // lines are drawn, for line = 10 to 39, at y = counts[1] - line - 6, after which
            // counts[3] becomes 2.
            if ((context.counts[4] >= 99) && (context.counts[4] != 99))
                if ((context.counts[3] != 1) && (context.counts[1] > 45) && (context.counts[2] > 36)) {
                    int remaining = context.counts[0] - context.counts[2] - 15 * (context.counts[2]);
                    int line = 10;

                    do {
                        if (remaining > 0) {
                            backBuffer.setColor(Color.black);
                            backBuffer.drawLine(0, (context.counts[1] - line) - 6, context.counts[2],
                                    (context.counts[1] - line) - 6);
                            remaining -= context.counts[2];
                        }
                    }
                    while (++line < 40);
                    context.counts[3] = 2;
                }

            // With counts[3] equal to 1 the block pattern moves. For example, counts[2] = 400
            // gives offsetX = 18 + 200 - 117 = 101, so the first x is 400 - 18 - 101 = 281.
            // Otherwise the pattern is anchored 18 and 34 pixels in from counts[2] and counts[1].
            if (context.counts[3] > 0) {
                int offsetX = 0;
                int offsetY = 0;
                if (context.counts[3] == 1) {
                    offsetX = 18 + (context.counts[2] >> 1) - 117;
                    offsetY = 34 + (context.counts[1] >> 1) - 57;
                }
                // logo drawn pixel block by pixel block
                int x = context.counts[2] - 18 - offsetX;
                int y = context.counts[1] - 34 - offsetY;
                assemblySpot(x, y, 13, 12, -65536);
                assemblySpot(x, y, 11, 3, -16777216);
                assemblySpot(x + 5, y + 5, 5, 5, -16777216);
                assemblySpot(x + 10, y + 5, 1, 5, -8978432);
                assemblySpot(x + 6, y + 10, 4, 1, -8978432);
                assemblySpot(x, y + 11, 1, 1, -8978432);
                assemblySpot(x + 10, y, 1, 3, -8978432);
                assemblySpot(x + 11, y - 1, 2, 1, -8978432);
                assemblySpot(x, y + 3, 1, 1, -8978432);
                assemblySpot(x + 12, y + 11, 1, 1, -8978432);
                assemblySpot(x + 1, y + 3, 9, 1, -4390912);
                assemblySpot(x + 6, y + 4, 4, 1, -4390912);
                context.copyrightLines[4] = "http://www." + context.copyrightLines[5].substring(0, 7).toLowerCase() + ".com";
                x = context.counts[2] - 33 - offsetX;
                assemblySpot(x, y, 11, 12, -65536);
                assemblySpot(x, y + 1, 8, 4, -16777216);
                assemblySpot(x, y + 5, 2, 1, -16777216);
                assemblySpot(x, y + 6, 5, 4, -16777216);
                assemblySpot(x, y - 1, 10, 1, -8978432);
                assemblySpot(x - 1, y, 1, 1, -8978432);
                assemblySpot(x - 1, y + 11, 1, 1, -8978432);
                assemblySpot(x + 10, y + 11, 1, 1, -8978432);
                assemblySpot(x + 10, y, 1, 1, -8978432);
                assemblySpot(x, y + 10, 5, 1, -8978432);
                assemblySpot(x + 4, y + 6, 1, 5, -8978432);
                assemblySpot(x + 2, y + 4, 6, 1, -8978432);
                assemblySpot(x + 1, y + 5, 1, 1, -8978432);
                // The further groups of rectangles are drawn only when counts[2] is greater than
                // 93.
                if (context.counts[2] > 93) {
                    x = context.counts[2] - 48 - offsetX;
                    assemblySpot(x, y, 1, 12, -1);
                    assemblySpot(x - 2, y - 1, 6, 1, -4605511);
                    assemblySpot(x + 1, y, 1, 12, -4605511);
                    assemblySpot(x - 2, y, 2, 1, -345671);
                    assemblySpot(x + 1, y, 3, 1, -345671);

                    x = context.counts[2] - 60 - offsetX;
                    assemblySpot(x + 1, y, 1, 10, -4605511);
                    assemblySpot(x + 5, y, 1, 11, -4605511);
                    assemblySpot(x, y - 1, 2, 1, -4605511);
                    assemblySpot(x + 4, y - 1, 2, 1, -4605511);
                    assemblySpot(x, y + 10, 5, 1, -4605511);
                    assemblySpot(x, y, 1, 10, -1);
                    assemblySpot(x + 4, y, 1, 11, -1);
                    assemblySpot(x + 1, y + 10, 1, 1, -1);
                    assemblySpot(x + 2, y + 11, 2, 1, -1);
                    assemblySpot(x + 1, y + 11, 1, 1, -345671);
                    assemblySpot(x + 4, y + 11, 1, 1, -345671);

                    x = context.counts[2] - 71 - offsetX;
                    assemblySpot(x, y + 1, 2, 10, -4605511);
                    assemblySpot(x + 4, y + 1, 2, 10, -4605511);
                    assemblySpot(x + 2, y - 1, 2, 1, -4605511);
                    assemblySpot(x, y + 10, 5, 1, -4605511);
                    assemblySpot(x, y, 5, 1, -345671);
                    assemblySpot(x + 1, y + 11, 4, 1, -345671);
                    assemblySpot(x + 1, y, 1, 1, -1);
                    assemblySpot(x + 4, y, 1, 1, -1);
                    assemblySpot(x, y + 1, 1, 9, -1);
                    assemblySpot(x + 1, y + 10, 1, 1, -1);
                    assemblySpot(x + 2, y + 11, 2, 1, -1);
                    assemblySpot(x + 4, y + 10, 1, 1, -1);

                    x = context.counts[2] - 82 - offsetX;
                    assemblySpot(x, y - 1, 2, 13, -4605511);
                    assemblySpot(x + 4, y - 1, 2, 13, -4605511);
                    assemblySpot(x + 2, y + 4, 2, 1, -4605511);
                    assemblySpot(x, y, 1, 12, -1);
                    assemblySpot(x + 4, y, 1, 12, -1);
                    assemblySpot(x + 1, y + 5, 3, 1, -1);

                    x = context.counts[2] - 92 - offsetX;
                    assemblySpot(x, y + 1, 2, 3, -4605511);
                    assemblySpot(x + 4, y + 1, 2, 2, -4605511);
                    assemblySpot(x + 2, y - 1, 2, 1, -4605511);
                    assemblySpot(x, y + 8, 2, 3, -4605511);
                    assemblySpot(x + 2, y + 10, 2, 1, -4605511);
                    assemblySpot(x + 2, y + 10, 2, 1, -4605511);
                    assemblySpot(x + 4, y + 7, 2, 3, -4605511);
                    assemblySpot(x + 1, y, 4, 1, -1);
                    assemblySpot(x + 4, y, 1, 3, -1);
                    assemblySpot(x, y + 1, 1, 2, -1);
                    assemblySpot(x, y + 8, 1, 2, -1);
                    assemblySpot(x + 1, y + 10, 1, 1, -1);
                    assemblySpot(x + 2, y + 11, 2, 1, -1);
                    assemblySpot(x + 4, y + 6, 1, 5, -1);
                    assemblySpot(x + 1, y + 3, 1, 2, -1);
                    assemblySpot(x + 2, y + 4, 1, 2, -1);
                    assemblySpot(x + 3, y + 5, 1, 2, -1);
                    assemblySpot(x + 2, y, 1, 1, -345671);
                    assemblySpot(x + 1, y + 11, 1, 1, -345671);
                    assemblySpot(x + 4, y + 11, 1, 1, -345671);
                    assemblySpot(x + 3, y + 5, 1, 1, -345671);
                }

                // The version text is drawn 222 pixels left of counts[2], except while the overlay
                // is shown.
                if (!drawingOverlay) {
                    int textX = context.counts[2] - 222 - offsetX;
                    int textY = context.counts[1] - 24 - offsetY;
                    backBuffer.setFont(boldFont);
                    backBuffer.setColor(Color.white);
                    backBuffer.drawString("OpenGL-" + rendererVersion, textX, textY);
                }
            }

            // Subtraction binds tighter than the shift, so this centres a 198-wide box: counts[2]
            // = 400 gives boxX = 101.
            int boxX = context.counts[2] - 198 >> 1;
            int boxY = context.counts[1] - 36 >> 1;
            if (drawingOverlay) {
                backBuffer.setColor(Color.lightGray);
                backBuffer.drawRect(boxX, boxY, 197, 35);
                backBuffer.setColor(Color.gray);
                backBuffer.drawRect(boxX + 1, boxY + 1, 195, 33);
                backBuffer.drawLine(boxX + 1, boxY + 23, boxX + 195, boxY + 23);
                backBuffer.setColor(Color.red);
                // The bar is proportional to context.scale; a scale of 0.5 fills 96 of its 192
                // pixels.
                int barWidth = (int) (192.0F * context.scale);
                backBuffer.fillRect(boxX + 3, boxY + 25, barWidth, 8);
                backBuffer.setFont(boldFont);
                backBuffer.setColor(Color.white);
                backBuffer.drawString(context.label, boxX + 4, boxY + 18);
            } else if (previousOverlay) {
                // clear remaining backBuffer that was used previously
                backBuffer.setColor(Color.black);
                backBuffer.fillRect(0, 0, width, height);
            }

            if (context.counts[4] < 100) {
                context.copyrightLines[4] = null;
                if ((context.counts[5] == 1) && (context.counts[3] == 1) && (backBuffer != null)) {
                    boxY += 40;
                    backBuffer.setColor(Color.black);
                    backBuffer.fillRect(boxX, boxY, 197, 17);
                    backBuffer.setColor(Color.lightGray);
                    backBuffer.drawRect(boxX, boxY, 197, 17);
                    backBuffer.setColor(Color.gray);
                    backBuffer.drawRect(boxX + 1, boxY + 1, 195, 15);
                    backBuffer.setColor(Color.white);
                    backBuffer.setFont(boldFont);
                    backBuffer.drawString("Educational Version", boxX + 43, boxY + 13);
                }
            }

            // Draws cameraDistance in a black box whose top edge is 30 pixels above the bottom
            // edge given by height.
            if (cullEnabled) {
                backBuffer.setColor(Color.black);
                backBuffer.fillRect(10, height - 30, 40, 15);
                backBuffer.setColor(Color.white);
                backBuffer.drawString(Float.toString(cameraDistance), 12, height - 17);
            }

            // Hands the frame, with the overlays already in the back buffer, to the bridge.
            nativeBridge.showFrame();
        }
        catch (UnknownError ex) {
            return false;
        }

        // reload all textures when the color depth changed
        int cd = nativeBridge.getGLColorDepth();
        // Slots are deleted from the top down, so each delete lowers textureCount. The background
        // is uploaded first so that its id is known, and render then finds the same slot through
        // findTextureSlot instead of uploading again. Returning here skips the unload check for
        // this pass.
        if ((cd != colorDepth) || colorDepthChanged) {
            for (int texId = textureCount - 1; texId >= 0; texId--) {
                deleteTexture(texId);
            }
            textureCount = 0;
            residentCount = 0;
            freeTextureSlots = 0;
            colorDepth = cd;
            colorDepthChanged = false;
            if (backgroundMap != null) {
                int texId = uploadTexture(backgroundMap);
                render(backgroundMap, backgroundScaled);
                addResidentTexture(texId);
            }
            return true;
        }

        long actTime = System.currentTimeMillis();
        // Limits unloadUnusedTextures to one run every 500 ms.
        if (actTime - lastCheckTime > 500) {
            lastCheckTime = actTime;
            unloadUnusedTextures();
        }
        return true;
    }

    public final void setTransform(float[] matrix, boolean transformDirty, boolean clipped) {
        // matrix must hold at least 12 floats.
        System.arraycopy(matrix, 0, transformMatrix, 0, 12);
        this.transformDirty = transformDirty;
        transformClipped = clipped;
    }

    public final String getName() {
        return "OGL";
    }

    /**
     * Only depth is computed: the negated dot product of the vertex with matrix entries 2, 5 and 8
     * plus entry 11 goes into vertices[vertexId * 4 + 2]. selected marks vertices that are done,
     * so a vertex shared by triangles is computed once. Vertex 5, for example, reads
     * values[15..17] and writes vertices[22]. When count is 0, the method returns before reading
     * the matrix.
     */
    public void transformVertices(float[] matrix, TriangleArray triangles, int[] triangleIds, int count) {
        float[] coords = triangles.values;
        float[] projectedCoords = triangles.vertices;
        int[] coordIndex = triangles.indices;
        boolean[] projected = triangles.selected;

        if (count == 0) return;
        float m2 = matrix[2];
        float m5 = matrix[5];
        float m8 = matrix[8];
        float m11 = matrix[11];

        for (int index = 0; index < count; index++) {
            int corner = triangleIds[index] * 3;
            for (int vertex = 0; vertex < 3; vertex++) {
                int vertexId = coordIndex[corner++];
                if (!projected[vertexId]) {
                    int coord = vertexId * 3;
                    projectedCoords[(vertexId << 2) + 2] = -(coords[coord++] * m2 + coords[coord++] * m5 + coords[coord] * m8 + m11);
                    projected[vertexId] = true;
                }
            }
        }
    }

    // sets the alpha of the outer pixel border, creating an opaque alpha channel if needed
    private final static void setTextureBytes(TextureMap textureMap, byte value) {
        // When there is no alpha channel, a fully opaque one is built and format goes up by one
        // component: 3 becomes 4, so packTextureBytes then packs RGBA. The map's ready flag is set
        // at the end.
        byte[][] alpha = textureMap.alphaChannel;
        int width = textureMap.width;
        int height = textureMap.height;

        if (alpha == null) {
            alpha = new byte[height][width];
            byte[] opaqueRow = new byte[width];
            for (int col = 0; col < width; col++) {
                opaqueRow[col] = -1;
            }
            for (int row = 0; row < height; row++) {
                System.arraycopy(opaqueRow, 0, alpha[row], 0, width);
            }
            textureMap.format++;
        }
        int lastRow = height - 1;
        int lastCol = width - 1;

        for (int col = width - 1; col >= 0; col--) {
            alpha[lastRow][col] = value;
            alpha[0][col] = value;
        }
        for (int row = height - 1; row >= 0; row--) {
            alpha[row][lastCol] = value;
            alpha[row][0] = value;
        }
        textureMap.alphaChannel = alpha;
        textureMap.setReady(true);
    }

    private final int getColorDepth() {
        if (nativeBridge != null) return nativeBridge.getGLColorDepth();
        return 0;
    }

    /**
     * Works like createDirectBridge: any missing class or failed construction ends in a
     * NullPointerException.
     */
    private final OGLNativeBridge createJniBridge() {
        final String bridge = "OGLJNIBridge";
        boolean available = true;

        loadBridgeClass(bridgePackage + bridge);

        try {
            loadBridgeClass(bridgePackage + "OGLJNI");
        } catch (NullPointerException ex) {
            System.out.println(installMessage);
            available = false;
        }
        if (available) {
            OGLNativeBridge target = null;

            try {
                target = new OGLJNIBridge();
            } catch (Exception | Error ex) {
                System.out.println("Error initializing JNI bridge...");
                System.out.println(ex);
            }
            if (target != null) return target;
        }
        throw new NullPointerException();
    }

    /**
     * initDevice fills the height too; a change makes the next isLit resize the
     * context.
     */
    public final void setHeight(int height) {
        this.height = height;
        sizeChanged = true;
    }

    /**
     * The child-window thread. On the JNI path it exits the JVM. It creates the window with the
     * geometry from startChildWindow, and storing the handle ends the wait in startChildWindow. It
     * then pumps messages every 10 ms until childWindowRequested is set, destroys the window and
     * pumps once more. Clearing both flags at the end releases createGLContext or reset. If
     * creation returns 0, the flags are cleared at once and windowHandle stays 0.
     */
    public void run() {
        if (!isMicrosoftVm) {
            System.err.println("OGLRenderDevice-MSJVM-Run: INTERNAL ERROR");
            childThreadRunning = false;
            System.exit(0);
        }

        childThreadRunning = true;
        OGLJDirectBridge bridge = (OGLJDirectBridge) this.nativeBridge;
        int childHandle = bridge.createChildWindow(deviceContext, windowX, windowY, windowWidth, windowHeight, windowFlag ? 1 : 0);

        if (childHandle != 0) {
            windowHandle = childHandle;
            // pump messages until the window is asked to close
            while (!childWindowRequested) {
                bridge.childWindowMsgPump();
                try {
                    Thread.currentThread();
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
            childWindowRequested = false;
            bridge.destroyChildWindow(windowHandle);
            windowHandle = 0;
            bridge.childWindowMsgPump();
        }
        childWindowRequested = false;
        childThreadRunning = false;
    }

    public final boolean isTextured() {
        return true;
    }

    public final boolean isReady2() {
        return ready;
    }

    /**
     * Searches from the top for a slot holding this exact map object with the same isReleased
     * value, and returns -1 if there is none. uploadTexture rejects a null map before calling
     * this.
     */
    private final int findTextureSlot(TextureMap textureMap) {
        boolean hasAlpha = textureMap.isReleased();

        if ((textures != null) && (textureMap != null)) {
            for (int texId = textureCount - 1; texId >= 0; texId--) {
                if ((textures[texId] == textureMap) && (textureHasAlpha[texId] == hasAlpha)) return texId;
            }
            return -1;
        }
        return -1;
    }

    private final int getOpacityMapPrecision() {
        if (nativeBridge != null) return nativeBridge.getGLOpacityMapPrecision();
        return 0;
    }

    /**
     * The bridge reports these capabilities as ints, where 0 means false, and no bridge also means
     * false.
     */
    private final boolean isHardwareAccelerated() {
        if (nativeBridge != null) {
            if (nativeBridge.isGLHWAccelerated() == 0) return false;
            return true;
        }
        return false;
    }

    private final boolean isOpacityMapSupported() {
        if (nativeBridge != null) {
            if (nativeBridge.isGLOpacityMapSupported() == 0) return false;
            return true;
        }
        return false;
    }

    private final boolean isDoubleBuffered() {
        if (nativeBridge != null) {
            if (nativeBridge.isGLDoubleBuffered() == 0) return false;
            return true;
        }
        return false;
    }

    /**
     * Hands lightData to the bridge only when lighting is on and at least one light is loaded;
     * otherwise it passes null and 0, and enableLighting is not called.
     */
    public final void applyLights() {
        if (nativeBridge == null) return;
        if ((lighting) && (lightCount > 0)) {
            nativeBridge.setUpLights(lightData, lightCount);
            nativeBridge.enableLighting();
        } else {
            nativeBridge.setUpLights(null, 0);
        }
    }

    public final void applyAppearance(BaseAppearance appearance) {
    }

    // frees unused textures or shrinks the largest one when the hardware runs out of texture memory
    private final void unloadUnusedTextures() {
        // If areTexturesResident returns 1, every used texture fits and nothing is done. Otherwise
        // every slot not used this frame is deleted, and if anything was deleted, the next check
        // decides whether more is needed. Only when all slots are in use is a texture shrunk.
        if ((residentCount > 0) && (nativeBridge != null)) {
            if ((residentFlags == null) || (residentFlags.length < residentCount))
                residentFlags = new byte[residentCount];
            if (nativeBridge.areTexturesResident(residentCount, residentTextureIds, residentFlags) == 1)
                return;

            boolean deleted = false;
            for (int texId = 0; texId < textureCount; texId++) {
                if (!isResidentTexture(texId)) {
                    deleteTexture(texId);
                    deleted = true;
                }
            }
            if (deleted) return;

            int nonResidentCount = 0;
            int unloadedBytes = 0;
            int ubSize = Integer.MAX_VALUE;
            if ((textureSizes == null) || (textureSizes.length < residentCount))
                textureSizes = new int[residentCount];

            // Sizes are pixel areas. Panorama and background areas are divided by four, so they
            // sort lower and are less likely to be shrunk. Non-resident textures add area times
            // format to unloadedBytes, and the smallest such amount is tracked.
            for (int index = 0; index < residentCount; index++) {
                int texId = residentTextureIds[index];
                TextureMap textureMap = textures[texId];
                textureSizes[index] = textureMap.width * textureMap.height;
                if (residentFlags[index] == 0) {
                    nonResidentCount++;
                    int bytes = textureSizes[index] * textureMap.format;

                    unloadedBytes += bytes;
                    if (bytes < ubSize) ubSize = bytes;
                }
                if (isPanoramaTexture(texId) || isBackgroundTexture(texId))
                    textureSizes[index] >>= 2;
            }

            // For example, non-resident textures of 256x256x3 and 64x64x4 sum to 212992, and
            // subtracting the smallest, 16384, leaves 196608. A single non-resident texture is not
            // subtracted, so the value stays positive.
            if (unloadedBytes > ubSize) unloadedBytes -= ubSize;
            int last = residentCount - 1;
            // Sorting in ascending order puts the largest weighted area at index last, with its id
            // moved alongside.
            sortTextures(textureSizes, residentTextureIds, 0, last);

            if (unloadedBytes > 0) {
                int imageId = residentTextureIds[last];
                TextureMap imageMap = textures[imageId];
                int imageW = imageMap.width;
                int imageH = imageMap.height;

                // The larger side is halved: 256x128 becomes 128x128, and 128x128 becomes 128x64.
                // When the height is already 16 or less, the method gives up.
                if ((imageW > 16) && (imageW > imageH)) {
                    imageW >>= 1;
                } else {
                    if (imageH <= 16) {
                        residentCount = 0;
                        return;
                    }
                    imageH >>= 1;
                }

                // All six panorama faces are resampled to a square of the smaller new side and
                // deleted, so the next setTexture uploads them again at that size.
                if (isPanoramaTexture(imageId)) {
                    int imageSize = imageW <= imageH ? imageW : imageH;
                    System.out.println("resizing panorama images " + imageMap.width + "x" + imageMap.height + " to "
                            + imageSize + "x" + imageSize + " pixels to fit into Graphics Hardware Texture Memory.");
                    for (int face = 0; face < 6; face++) {
                        if (cubeFaceIds[face] != -1) {
                            TextureMap textureMap = textures[cubeFaceIds[face]];
                            if (textureMap.isReady()) setTextureBytes(textureMap, (byte) -1);
                            TextureMap.resample(textureMap, imageSize, imageSize);
                            unloadedBytes -= imageSize * imageSize * textureMap.format;
                            deleteTexture(cubeFaceIds[face]);
                        }
                    }
                } else {
                    // A cube map member shrinks all six faces of its group in the same way.
                    int firstFace = findCubeFace(imageId);
                    if (firstFace != -1) {
                        int imageSize = imageW <= imageH ? imageW : imageH;
                        System.out.println("resizing cube env map images " + imageMap.width + "x" + imageMap.height + " to "
                                + imageSize + "x" + imageSize + " pixels to fit into Graphics Hardware Texture Memory.");
                        for (int index = firstFace; index < firstFace + 6; index++) {
                            if (envMapIds[index] != -1) {
                                TextureMap faceMap = textures[envMapIds[index]];
                                if (faceMap.isReady()) setTextureBytes(faceMap, (byte) -1);
                                TextureMap.resample(faceMap, imageSize, imageSize);
                                unloadedBytes -= imageSize * imageSize * faceMap.format;
                                deleteTexture(envMapIds[index]);
                            }
                        }
                        residentCount = 0;
                        return;
                    }
                    System.out.println("resizing image " + imageMap.width + "x" + imageMap.height + " to " + imageW
                            + "x" + imageH + " pixels to fit into Graphics Hardware Texture Memory.");
                    // The map is resampled in place and deleted, so it is uploaded again at its
                    // next use. The background is uploaded and bound again at once.
                    TextureMap.resample(imageMap, imageW, imageH);
                    unloadedBytes -= imageW * imageH * imageMap.format;
                    deleteTexture(imageId);
                    if (isBackgroundTexture(imageId)) {
                        int slot = uploadTexture(backgroundMap);
                        render(backgroundMap, backgroundScaled);
                        addResidentTexture(slot);
                    }
                }
            }
            // The sort reordered residentTextureIds, so the list is emptied to be rebuilt next
            // frame.
            residentCount = 0;
        }
    }

    private final void loadLight(DirectionalLight light, int element) {
        // Writes six floats starting at element: the negated light direction, then the light
        // colour.
        int offset = element;
        lightData[offset++] = -light.lightDirection[0];
        lightData[offset++] = -light.lightDirection[1];
        lightData[offset++] = -light.lightDirection[2];
        lightData[offset++] = light.lightColor[0];
        lightData[offset++] = light.lightColor[1];
        lightData[offset] = light.lightColor[2];
    }

    public final boolean isOpaque() {
        if (!initialized) return false;

        // Before initialization this returns false. Otherwise it loads the projection and begins
        // the scene, ignoring a SecurityException from beginScene, and then resets the per-frame
        // texture and light state.
        nativeBridge.setProjMatrix44(getProjectionMatrix());
        try {
            nativeBridge.beginScene();
        } catch (SecurityException ex) {
        }
        resetFrame();
        resetRenderState();
        return true;
    }

    private static void swapEntries(int[] values, int[] other, int first, int second) {
        // other may be null, in which case only values is swapped.
        int temp = values[first];

        values[first] = values[second];
        values[second] = temp;
        if (other != null) {
            temp = other[first];
            other[first] = other[second];
            other[second] = temp;
        }
    }

    public final synchronized void reset() {
        // Initialization is cleared first, so the frame methods return early. On the child-window
        // path, the method then asks run to close the window and polls every 50 ms until it has.
        // The next isShadowed initializes again.
        if (!initialized) return;
        initialized = false;
        deleteContext();
        if (OGLRenderDevice.isMicrosoftVm) {
            // ask the child window thread to quit and wait for it
            childWindowRequested = true;
            while (childThreadRunning) {
                Thread.yield();
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }
            }
        }
    }

    // interleaves the channels row by row into one buffer for the hardware
    private final static byte[] packTextureBytes(byte[][] red, byte[][] green, byte[][] blue, byte[][] alpha,
    int width, int height, int components) {
        // components is the map's format. With 1 component, alpha is packed if present and red
        // otherwise. With 2, red and alpha are packed, so alpha must exist. With 3 the bytes are
        // RGB, and with 4 RGBA. A 2x1 map with 3 components gives r0 g0 b0 r1 g1 b1. Any other
        // count returns an array of zeros.
        int pos = 0;
        byte[] outputArray = new byte[width * height * components];
        switch (components) {
            case 1:
                if (alpha != null) {
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            outputArray[pos++] = alpha[row][col];
                        }
                    }
                } else {
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            outputArray[pos++] = red[row][col];
                        }
                    }
                }
                break;
            case 2:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        outputArray[pos++] = red[row][col];
                        outputArray[pos++] = alpha[row][col];
                    }
                }
                break;
            case 3:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        outputArray[pos++] = red[row][col];
                        outputArray[pos++] = green[row][col];
                        outputArray[pos++] = blue[row][col];
                    }
                }
                break;
            case 4:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        outputArray[pos++] = red[row][col];
                        outputArray[pos++] = green[row][col];
                        outputArray[pos++] = blue[row][col];
                        outputArray[pos++] = alpha[row][col];
                    }
                }
                break;
            default:
                break;
        }
        return outputArray;
    }

    public final void flush() {
        // Asks the bridge to draw the panorama.
        if (nativeBridge != null) nativeBridge.drawPanorama();
    }

    public void transformPoints(float[] matrix, float[] points, float[] output, int count) {
        // points holds packed x, y, z triples, and only depth is written, into every fourth output
        // float starting at index 2. For count 2, the results go to output[2] and output[6].
        float m2 = matrix[2];
        float m5 = matrix[5];
        float m8 = matrix[8];
        float m11 = matrix[11];
        int source = 0;
        int element = 2;

        for (int index = 0; index < count; index++) {
            output[element] = -(points[source++] * m2 + points[source++] * m5 + points[source++] * m8 + m11);
            element += 4;
        }
    }

    /**
     * initDevice fills the width too; a change makes the next isLit resize the
     * context.
     */
    public final void setWidth(int width) {
        this.width = width;
        sizeChanged = true;
    }

    private final String getVendorString() {
        if (nativeBridge == null) return "";
        return nativeBridge.getGLVendorStr();
    }

    void startChildWindow() {
        // The nearest Window or Applet ancestor gives the container. The hdc is read from the
        // component's Graphics, and the method stops if it is 0. childThreadRunning is set before
        // the thread starts, so the wait loop below cannot end before run begins. When
        // getLocationOnScreen throws, the screen position is built from the component and
        // container locations plus the container's insets.
        Component child = component;
        while (!(child instanceof Window) && !(child instanceof Applet)) {
            child = child.getParent();
        }
        containerComponent = (Container) child;

        graphics = component.getGraphics();
        if (graphics == null)
            System.out.println("OGLRenderDevice.createGLContext(): MS-JVM got empty Graphics");
        deviceContext = ((GraphicsX) (Object) graphics).gethdc();
        if (deviceContext == 0) return;

        Point location;
        try {
            location = OGLRenderDevice.this.component.getLocationOnScreen();
        } catch (Exception ex) {
            location = component.getLocation();
            Point loc2 = containerComponent.getLocation();
            location.x += loc2.x;
            location.y += loc2.y;
            Insets insets = containerComponent.getInsets();
            location.x += insets.left;
            location.y += insets.top;
        }

        Rectangle rect = component.getBounds();
        windowX = location.x;
        windowY = location.y;
        windowWidth = rect.width;
        windowHeight = rect.height;
        childWindowRequested = false;
        childThreadRunning = true;
        new Thread(OGLRenderDevice.this).start();

        // wait until the child window exists or its thread gave up
        while ((windowHandle == 0) && childThreadRunning) {
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
    }

    public final void applyMatrix(float[] matrix) {
        // Passes the matrix unchanged to the bridge's setCTM33.
        if (nativeBridge != null) nativeBridge.setCTM33(matrix);
    }

    public final void applyAppearance(MultiAppearance appearance) {
        // For each of the six maps that is enabled and not yet ready, sets the border alpha to
        // 127. setTextureBytes marks the map ready, so this happens once per map.
        int index = 0;
        do {
            if ((appearance.mapEnabled[index]) && (!appearance.maps[index].isReady()))
                setTextureBytes(appearance.maps[index], (byte) 127);
        }
        while (++index < cubeFaceTotal);
    }

    private final OGLNativeBridge selectBridge() {
        // Runs as a field initializer, so it sets the static vendor flag and osType before the
        // constructor body runs. os.name must be set, since startsWith is called on it.
        String vendor = System.getProperty("java.vendor");

        isMicrosoftVm = ((vendor != null) && (vendor.indexOf("Microsoft") >= 0));
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Wind")) {
            OGLRenderDevice.osType = 1;
        } else if (osName.startsWith("Mac OS")) {
            OGLRenderDevice.osType = 3;
        } else {
            OGLRenderDevice.osType = 2;
        }

        if (isMicrosoftVm) return createDirectBridge();
        else return createJniBridge();
    }

    private final void assemblySpot(int x, int y, int width, int height, int argb) {
        // The alpha byte is dropped: argb 0x00112233 gives the colour (0x11, 0x22, 0x33).
        fillColor = new Color(argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff);
        backBuffer.setColor(fillColor);
        backBuffer.fillRect(x, y, width, height);
    }

    public OGLRenderDevice() {
        super();
        // When Field.toggleFlag is set, the inherited verbose flag is inverted.
        if (Field.toggleFlag) {
            verbose = !verbose;
        }
    }

    public final boolean isExtensionOneSupported() {
        // True when the bridge reports the flagOne bit.
        if (nativeBridge != null)
            if ((nativeBridge.getGLExtensions() & flagOne) != 0)
                return true;
        return false;
    }

    private final boolean isPanoramaTexture(int texId) {
        // Counts only once faces are set in the current frame, since resetFrame zeroes
        // cubeFaceCount.
        if ((cubeFaceIds != null) && (cubeFaceCount != 0) && (texId >= 0) && (texId < textureCount)) {
            for (int index = 0; index < 6; index++) {
                if (cubeFaceIds[index] == texId) return true;
            }
            return false;
        }
        return false;
    }

    // returns the index of the first face of the cube env map that holds the texture
    private final int findCubeFace(int texId) {
        if ((envMapIds != null) && (texId >= 0) && (texId < textureCount)) {
            for (int index = 0; index < envMapCount; index++) {
                // Rounds down to the start of the group, so index 8 gives 6.
                if (envMapIds[index] == texId) return index / 6 * 6;
            }
            return -1;
        }
        return -1;
    }

    private final boolean isBackgroundTexture(int texId) {
        // Compares by object identity with the current background map.
        if ((backgroundMap != null) && (texId >= 0) && (texId < textureCount)) {
            if (textures[texId] != backgroundMap) return false;
            return true;
        }
        return false;
    }

    private final int uploadTexture(TextureMap textureMap) {
        // Returns -1 with no bridge, a null map or a format below 1, and returns the existing slot
        // if the map is already loaded. Otherwise it claims a slot, rounds each dimension with
        // nextPowerOfTwo and clamps it to maxTextureSize. If nextPowerOfTwo yields 512 and the
        // maximum is 256, the side becomes 256. The map is resampled in place when either side
        // changed, then packed and uploaded. The slot is returned only when addTexture returns 1.
        if (nativeBridge == null) return -1;

        if ((textureMap == null) || (textureMap.format < 1))
            return -1;
        int texId = findTextureSlot(textureMap);
        if (texId != -1) return texId;

        texId = copyFrom(textureMap);
        int textureSize = 0;
        int imageWidth = TextureMap.nextPowerOfTwo(textureMap.width);
        int imageHeight = TextureMap.nextPowerOfTwo(textureMap.height);
        if (imageWidth > maxTextureSize) {
            imageWidth = maxTextureSize;
            System.out
                    .println("Texture map width=" + textureMap.width + " pixels was too large for Graphics Hardware -> Resized to "
                            + imageWidth + " pixels.");
        }
        if (imageHeight > maxTextureSize) {
            imageHeight = maxTextureSize;
            System.out
                    .println("Texture map height=" + textureMap.height + " pixels was too large for Graphics Hardware -> Resized to "
                            + imageHeight + " pixels.");
        }
        if ((imageWidth != textureMap.width) || (imageHeight != textureMap.height)) {
            boolean textureReady = textureMap.isReady();

            textureMap.setReady(false);
            System.out.println("Texture map (" + textureMap.width + "," + textureMap.height + ") resized to (" + imageWidth + ","
                    + imageHeight + ") to accommodate Graphics Hardware.");
            TextureMap.resample(textureMap, imageWidth, imageHeight);
        }
        if ((imageWidth <= 0) || (imageHeight <= 0)) return -1;

        byte[] packedImage = packTextureBytes(
                textureMap.redChannel,
                textureMap.greenChannel,
                textureMap.blueChannel,
                textureMap.alphaChannel, imageWidth, imageHeight, textureMap.format);

        int textureID = nativeBridge.addTexture(texId, packedImage, imageWidth, imageHeight, textureMap.format,
                textureSize, (textureMap.isReleased() ? 1 : 0));
        // release the packed pixel data
        packedImage = null;
        // Requests a collection after each upload; a packed buffer is width times height times
        // format bytes, for example 262144 bytes for 256x256 RGBA.
        System.gc();
        if (textureID == 1) return texId;
        return -1;
    }

    private final String getRendererName() {
        if (nativeBridge == null) return "";
        return nativeBridge.getGLRendererStr();
    }

    public final int getMaxTextureSize() {
        // Returns 2048 when there is no bridge.
        if (nativeBridge != null)
            return nativeBridge.getGLMaxTextureSize();
        return 2048;
    }

    private final String getExtensionsString() {
        if (nativeBridge == null) return "";
        return nativeBridge.getGLExtensionsStr();
    }

    public final int setTexture(TextureMap textureMap, int unit, boolean repeatS, boolean repeatT, float offsetU, float offsetV, boolean bilinear) {
        // A null map unbinds the unit and returns -1. Otherwise the map is uploaded or found,
        // marked as used this frame, and bound with its repeat, offset and bilinear settings. A
        // failed upload binds -1.
        if (nativeBridge == null) return -1;

        if (textureMap == null) {
            nativeBridge.setTexture(-1, unit, 0, 0, 0, 0, 0);
            return -1;
        } else {
            int textureID = uploadTexture(textureMap);

            addResidentTexture(textureID);
            nativeBridge.setTexture(textureID, unit, (repeatS ? 1 : 0), (repeatT ? 1 : 0),
                    offsetU, offsetV, (bilinear ? 1 : 0));
            return textureID;
        }
    }

    private final void resetFrame() {
        // Empties the per-frame lists so the next frame rebuilds them. The background is always
        // marked resident, so the unused-texture pass never deletes it.
        residentCount = 0;
        envMapCount = 0;
        cubeFaceCount = 0;
        if (backgroundMap != null) {
            int slot = uploadTexture(backgroundMap);
            addResidentTexture(slot);
        }
        lightCount = 0;
    }

    protected final boolean initDevice() {
        // width and height take the component's size. Without Graphics, or with a zero
        // size, the component is made visible and false is returned, so a later isLit tries again.
        if (component == null) {
            System.out.println("OGLRenderDevice.initDevice failed, component is null !");
            return false;
        }

        // width and height are assigned while being tested. Because of short-circuiting, height is
        // not updated when the Graphics is null or the width is 0.
        if ((component.getGraphics() == null) || ((width = component.getSize().width) == 0) || ((height = component.getSize().height) == 0)) {
            component.setVisible(true);
            return false;
        }

        // After the context exists, a black back buffer is created, the capabilities are logged
        // and the maximum texture size is read. initialized is set last, so any earlier failure
        // leaves it false.
        if (!createGLContext()) return false;
        rendererVersion = getShoutOGLVersion();
        System.out.println("OpenGL Hardware Acceleration " + rendererVersion + " for SylaLin 2.5");

        backBuffer = new OGLGraphics(nativeBridge, component, 0, 0, width, height);
        backBuffer.setColor(Color.black);
        backBuffer.fillRect(0, 0, width, height);

        System.out.println();
        System.out.println("OpenGL Vendor:        " + getVendorString());
        System.out.println("Renderer:             " + getRendererName());
        System.out.println("Version:              " + getGLVersion());
        System.out.println("Supported Extensions: " + getExtensionsString());
        System.out.println();

        boolean hardware = isHardwareAccelerated();
        String message = "";

        if (!hardware) message += " (Please make sure suitable OpenGL drivers are correctly installed for your 3D Graphics Hardware or You could try changing the screen size and/or color depth in your display settings...)";
        boolean mapSupported = isOpacityMapSupported();
        String alphaHint = "";

        if (!mapSupported)
            alphaHint += " (Your Graphics Hardware may not support Alpha Channel or You could try changing the color depth to 32 bits in your display settings...)";
        System.out.println("OpenGL is Hardware Accelerated:   " + hardware + message);
        System.out.println("OpenGL is Double Buffered:        " + isDoubleBuffered());
        System.out.println("OpenGL has Opacity Maps support:  " + mapSupported + alphaHint);
        System.out.println("OpenGL has Specular Maps support: " + mapSupported);
        System.out.println();
        int opacityMapPrecision = getOpacityMapPrecision();

        System.out.println("OpenGL Z-Buffer Precision:        " + getZBufferPrecision() + "bits");
        System.out.println("OpenGL Color Depth Precision:     " + getColorDepth() + "bits");
        System.out.println("OpenGL Opacity Maps precision:    " + opacityMapPrecision + " bit"
                + (opacityMapPrecision > 1 ? "s" : ""));
        System.out.println("OpenGL Specular Maps precision:   " + opacityMapPrecision + " bit"
                + (opacityMapPrecision > 1 ? "s" : ""));
        maxTextureSize = getMaxTextureSize();
        System.out.println("OpenGL Max. Texture size:         " + maxTextureSize + " x " + maxTextureSize + " pixels");
        System.out.println();
        initialized = true;
        return true;
    }

    public final boolean collectLights(ShoutRenderer context) {
        if (nativeBridge == null) return false;
        // Each element of renderedObjects must be a DirectionalLight. With 10 lights, the warning
        // prints once and 8 are loaded, at offsets 0 to 42.
        lightCount = context.renderedObjects.size();
        if (lightCount <= 0) return false;

        if (lightCount > 8) {
            if (lightWarningShown) {
                lightWarningShown = false;
                System.out.println("Warning: maximum number of 8 lights supported by OpenGL! Num. lights requested: "
                        + lightCount);
            }
            lightCount = 8;
        }
        int offset = 0;
        for (int index = 0; index < lightCount; index++) {
            loadLight((DirectionalLight) context.renderedObjects.elementAt(index), offset);
            offset += OGLRenderDevice.lightStride;
        }
        return true;
    }

    public final void setLightParams(float[] lights, int count) {
        // count must not exceed 8, because lightData holds 48 floats.
        if (nativeBridge == null) return;
        lightCount = count;
        if (lightCount > 0)
            System.arraycopy(lights, 0, lightData, 0, lightCount * OGLRenderDevice.lightStride);
    }

    public final boolean isShadowed() {
        // Begins the frame. Initializes lazily on first use. After setWidth or setHeight the context
        // is resized, and colorDepthChanged makes the next isValid reload all textures. Then the
        // frame is cleared.
        if (!initialized)
            if (!initDevice()) return false;

        try {
            if (sizeChanged) {
                setResizeContext(width, height);
                sizeChanged = false;
                colorDepthChanged = true;
            }
            nativeBridge.clear();
        } catch (SecurityException ex) {
            System.out.println("native_bridge.clear failed !");
        }
        return true;
    }

    public final boolean isLit() {
        // Effects flagged to run before alpha primitives filter the buffer before flushBatches,
        // and the others after it. The render state is reset around each pass, and the effect list
        // is cleared once both passes have run.
        if (!initialized) return false;

        resetRenderState();
        prepare(true);
        flushBatches();
        resetRenderState();
        if (prepare(false))
            clearPostEffects();
        nativeBridge.endScene();
        return true;

    }
}
