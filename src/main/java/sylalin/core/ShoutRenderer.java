/*
 * Renders a scene graph through an AbstractRenderer device chosen at construction from the
 * enclosing applet's renderer parameter, falling back to the S3D device class if creating the
 * chosen one fails. render is the entry point. It applies any pending view size and builds the
 * device state once; a LoadingInfo node then only reports progress. For a Transform root it runs
 * the pre-render observers, recomputes the projection if the field of view or size changed,
 * derives the view matrix, and runs preparePass, collectPass and drawPass, stopping early when the
 * device declines. The half-angle sines and cosines from computeProjection feed cullBox, and
 * pushNode and popNode keep the nodes on the current traversal path. Observers and their user data
 * live in two index-aligned vectors.
 */
package sylalin.core;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Vector;

import sylalin.core.awt.AbstractRenderer;
import sylalin.math.MatUtil;

public class ShoutRenderer implements Renderer {
    AbstractRenderer device;
    protected boolean loading = false;
    protected boolean initialized = false;
    protected ShoutDefaults renderState = null;
    /**
     * Sizes from setViewSize, applied to the device at the start of the next render while
     * sizeChanged is set; a value of zero or less leaves that dimension unchanged.
     */
    private int pendingWidth;
    private int pendingHeight;
    private boolean sizeChanged = false;
    private boolean transformDirty = false;
    private boolean clipped = false;
    /**
     * Viewpoint matrix combined with the inverse of the view path's Group transforms, set on every
     * full render.
     */
    float[] viewMatrix;
    /**
     * Half view angles in radians; they and the sines and cosines below come from
     * computeProjection and give cullBox its side planes.
     */
    float horizontalAngle;
    float verticalAngle;
    /**
     * Field of view and mode the projection was last computed for; -1 makes the first comparison
     * in render differ.
     */
    float fieldOfView = -1f;
    int viewType = -1;
    /**
     * Parallel to observerData: entry i of one vector belongs with entry i of the other.
     */
    protected Vector renderObservers = new Vector();
    protected Vector observerData = new Vector();
    Component canvas;
    NavigationInfo navigationInfo = null;
    DirectionalLight headlight = null;
    Background background;
    boolean needsClear = false;
    int clearColor = -16777216;
    Transform currentTransform;
    Viewpoint defaultViewpoint = new Viewpoint(null);
    Viewpoint viewpoint = defaultViewpoint;
    Node[] viewPath;
    private float[] cameraMatrix;
    /**
     * Twelve floats in the layout render reads view-space z from, m[2]*x + m[5]*y + m[8]*z +
     * m[11]; these values form the identity with zero translation.
     */
    private float[] modelMatrix = {1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F};
    Shape clipShape;
    Vector renderedNodes = new Vector();
    public Vector renderedObjects = new Vector();
    boolean rendered = false;
    float cosHorizontal;
    float cosVertical;
    float sinHorizontal;
    float sinVertical;
    float focalLength;
    /**
     * Device size and component stored at the end of the last full render; a width or height
     * mismatch with the device makes render recompute the projection.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private Component cachedCanvas = null;
    /**
     * Side result of cullBox, set when the box crosses a horizontal side plane and consulted again
     * after the vertical tests.
     */
    boolean intersectsPlane;
    /**
     * Nodes on the current traversal path, grown ten slots at a time; render resets the size to
     * zero before each pass.
     */
    private Node[] nodeStack;
    private int nodeStackSize;
    Picker picker = null;
    boolean pickPending = false;

    public void setViewSize(int width, int height) {
        sizeChanged = true;
        pendingWidth = width;
        pendingHeight = height;
    }

    public void setNeedsClear(boolean b) {
        needsClear = b;
    }

    public void setDithering(boolean b) {
        if (device != null)
            device.setCullEnabled(b);
    }

    public Viewpoint getViewpoint() {
        return viewpoint;
    }

    public void setCameraMatrix(float[] m) {
        cameraMatrix = m;
    }

    public float[] getCameraMatrix() {
        return cameraMatrix;
    }

    void setTransformDirty(boolean b) {
        transformDirty = b;
    }

    public final void setDeviceFlags(boolean needClear, boolean forceRedraw) {
        device.updateState(needClear, forceRedraw);
    }

    public boolean isRendered() {
        return rendered;
    }

    /**
     * Detects the VM by whether the class named here can be loaded.
     */
    protected static boolean isMicrosoftVM() {
        try {
            Class.forName("com.ms.applet.GenericAppletContext");
            return true;
        } catch (ClassNotFoundException cnf) {
            return false;
        }
    }

    public void popNode() {
        if (nodeStackSize > 0)
            nodeStackSize--;
    }

    public void setRenderScale(float f) {
        if (device != null) device.setCameraDistance(f);
    }

    public void setClipShape(Shape shape) {
        clipShape = shape;
    }

    public Shape getClipShape() {
        return clipShape;
    }

    /**
     * Removes each observer that is a Node not found anywhere under root. It scans from the end,
     * so removals do not shift indexes still to be visited. Setting observer to this ends the
     * inner while after one pass.
     */
    public void removeObserversIn(Group root) {
        Searcher n = new NodeSearcher();
        for (int i = renderObservers.size(); --i >= 0; ) {
            Object observer = renderObservers.elementAt(i);
            while (observer instanceof Node) {
                n.setNode((Node) renderObservers.elementAt(i));
                if (n.searchFirst(root) == null)
                    removeRenderObserver((RenderObserver) renderObservers.elementAt(i));
                observer = this;
            }
        }

    }

    public void setBackground(Background b) {
        updateCachedSize();
        background = b;
    }

    public Component getCanvas() {
        return canvas;
    }

    public void clearDevice() {
        device.reset();
    }

    void setClipped(boolean b) {
        clipped = b;
    }

    boolean isTransformDirty() {
        return transformDirty;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    protected void renderBackground() {
        // Without a Background node the device is given clearColor and no clear is requested;
        // otherwise the background draws itself.
        if (background == null) {
            needsClear = false;
            device.setRenderMode(clearColor);
        } else
            background.draw(this);
    }

    // 0: box is outside the view volume, 1: fully inside, 2: crosses a boundary
    int cullBox(float ab[], float bb[]) {
        // ab and bb are the box's minimum and maximum corners. A box whose z range lies wholly
        // past the device's near or far value is rejected, and one containing the origin on all
        // three axes counts as crossing.
        if (ab[2] > device.getNearPlane())
            return 0;
        if (bb[2] < device.getFarPlane())
            return 0;
        if (ab[2] <= 0.0F && bb[2] >= 0.0F && ab[0] <= 0.0F && bb[0] >= 0.0F && ab[1] <= 0.0F && bb[1] >= 0.0F)
            return 2;
        intersectsPlane = false;
        // Each side test uses the box corner most favourable to lying inside, with a 0.0001
        // tolerance. For example, with cos = sin ≈ 0.707 and a box with x from -1 to 1 at z = -2,
        // the two left-plane tests give 2.12 and 0.707 and the two right-plane tests give 2.12 and
        // 0.707. The box is therefore wholly inside horizontally, and intersectsPlane stays false.
        if (cosHorizontal * bb[0] - sinHorizontal * ab[2] < -0.0001F)
            return 0;
        if (cosHorizontal * ab[0] - sinHorizontal * bb[2] > 0.0001F) {
            if (-cosHorizontal * ab[0] - sinHorizontal * ab[2] < -0.0001F)
                return 0;
            if (!(-cosHorizontal * bb[0] - sinHorizontal * bb[2] > 0.0001F))
                intersectsPlane = true;
        } else
            intersectsPlane = true;
        // The vertical planes repeat the tests with y; 1 is returned only when the box clears all
        // four side planes.
        if (cosVertical * bb[1] - sinVertical * ab[2] < -0.0001F)
            return 0;
        if (cosVertical * ab[1] - sinVertical * bb[2] > 0.0001F) {
            if (-cosVertical * ab[1] - sinVertical * ab[2] < -0.0001F)
                return 0;
            if (-cosVertical * bb[1] - sinVertical * bb[2] > 0.0001F)
                return intersectsPlane ? 2 : 1;
            else
                return 2;
        } else
            return 2;
    }

    /**
     * Removes the first observer equal to the argument along with the data at that same index,
     * keeping the two vectors aligned.
     */
    public void removeRenderObserver(RenderObserver renderobserver) {
        int i = renderObservers.indexOf(renderobserver);
        if (i != -1) {
            renderObservers.removeElement(renderobserver);
            observerData.removeElementAt(i);
        }
    }

    /**
     * The headlight is taken out of group first, so repeated calls never add it twice. It is
     * created once and kept; with a null navigationInfo1 it stays out of the group.
     */
    public void setNavigationInfo(Group group, NavigationInfo navigationInfo1) {
        navigationInfo = navigationInfo1;
        if (headlight != null)
            group.removeChildren(new Node[]{headlight});
        if (navigationInfo1 != null) {
            if (headlight == null) {
                headlight = new DirectionalLight();
                headlight.isHeadlight = true;
                if (canvas instanceof SylaLinViewer)
                    headlight.setViewer((SylaLinViewer) canvas);
            }
            group.addChildren(new Node[]{headlight});
            headlight.on.setValue(navigationInfo1.headlight.getValue());
        }
    }

    public int getPixelCount() {
        return device.getWidth() * device.getHeight();
    }

    public void addRenderObserver(RenderObserver renderobserver, Object userData) {
        // The same observer may be registered again with different user data; only an identical
        // observer and data pair is skipped.
        if (indexOfObserver(renderobserver, userData, renderObservers, observerData) == -1) {
            renderObservers.addElement(renderobserver);
            observerData.addElement(userData);
        }
    }

    public boolean isDeviceAvailable() {
        return device.getActive();
    }

    public void pushNode(Node n) {
        // The first push allocates ten slots, and a full stack grows by ten.
        if (nodeStack == null) {
            nodeStackSize = 0;
            nodeStack = new Node[10];
        } else if (nodeStackSize == nodeStack.length) {
            Node[] copy = new Node[nodeStack.length + 10];
            System.arraycopy(nodeStack, 0, copy, 0, nodeStack.length);
            nodeStack = copy;
        }
        nodeStack[nodeStackSize] = n;
        nodeStackSize++;
    }

    public int getWidth() {
        return device.getWidth();
    }

    public Node getNode(int depth) {
        return nodeStack[depth];
    }

    public boolean isDeviceReady() {
        return device.getDirty();
    }

    public ShoutRenderer(Component comp, Graphics g, int w, int h) {
        // walk up the parents looking for the enclosing applet
        Component c = comp;
        // The parent is taken before the test, so comp itself is never checked; c ends as null
        // when no ancestor is an Applet.
        while (c != null) {
            c = c.getParent();
            if (c instanceof Applet) break;
        }

        // The S3D device class is the default. A parameter starting with d picks the D3D class
        // only if isMicrosoftVM and the toolkit name check both pass, and one starting with o
        // picks the OGL class. The parameter is lower-cased first.
        String devName = "sylalin.core.awt.S3DRenderDevice";
        if (c instanceof Applet) {
            String renderMode = ((Applet) c).getParameter("renderer");
            if (renderMode != null) {
                renderMode = renderMode.toLowerCase();
                if (renderMode.startsWith("d") && isMicrosoftVM() && Toolkit.getDefaultToolkit().toString().startsWith("com.ms.awt.WToolkit")) {
                    devName = "sylalin.core.awt.D3DRenderDevice";
                    System.out.println("Initializing D3D Device...");
                }
                if (renderMode.startsWith("o")) {
                    devName = "sylalin.core.awt.OGLRenderDevice";
                    System.out.println("Initializing OpenGL Device...");
                }
            }
        }
        // Both exceptions and errors from creating the device are caught, and either leads to the
        // S3D fallback below.
        try {
            device = (AbstractRenderer) ObjectCache.getInstance(devName);
        } catch (Exception e) {
            System.out.println(e);
            device = null;
        } catch (Error e) {
            System.out.println(e);
            device = null;
        }
        if (device == null) {
            System.out.println("Device initialization failed for " + devName);
            device = (AbstractRenderer) (ObjectCache.getInstance("sylalin.core.awt.S3DRenderDevice"));
        }

        device.setComponent(comp);
        device.getWidth();
        device.getHeight();

        canvas = comp;

        if (canvas instanceof SylaLinViewer)
            viewpoint = defaultViewpoint = new Viewpoint((SylaLinViewer) canvas);
    }

    /**
     * Builds a renderer on another device for the same canvas, taking over copy's state. Vectors,
     * arrays and node references are assigned, not copied, so both renderers share those objects.
     * The device's own state is copied last, after the new device has its component.
     */
    public ShoutRenderer(ShoutRenderer copy, String driverName) {
        canvas = copy.canvas;
        String devName = "sylalin.core.awt." + driverName + "RenderDevice";

        try {
            device = (AbstractRenderer) ObjectCache.getInstance(devName);
        } catch (Exception e) {
            System.out.println(e);
            device = null;
        } catch (Error e) {
            System.out.println(e);
            device = null;
        }
        if (device == null) {
            System.out.println("Device initialization failed for " + devName);
            device = (AbstractRenderer) (ObjectCache.getInstance("sylalin.core.awt.S3DRenderDevice"));
        }
        device.setComponent(canvas);

        // setViewSize sets sizeChanged, but the line copying copy.sizeChanged below overrides it.
        setViewSize(copy.pendingWidth, copy.pendingHeight);

        defaultViewpoint = copy.defaultViewpoint;
        viewpoint = copy.viewpoint;
        background = copy.background;
        clearColor = copy.clearColor;

        rendered = copy.rendered;

        cosHorizontal = copy.cosHorizontal;
        cosVertical = copy.cosVertical;
        nodeStack = copy.nodeStack;
        nodeStackSize = copy.nodeStackSize;
        renderState = copy.renderState;
        needsClear = copy.needsClear;
        sizeChanged = copy.sizeChanged;
        headlight = copy.headlight;
        horizontalAngle = copy.horizontalAngle;
        intersectsPlane = copy.intersectsPlane;

        pickPending = copy.pickPending;
        renderedNodes = copy.renderedNodes;
        renderedObjects = copy.renderedObjects;
        fieldOfView = copy.fieldOfView;
        viewType = copy.viewType;
        modelMatrix = copy.modelMatrix;
        cameraMatrix = copy.cameraMatrix;
        clipShape = copy.clipShape;
        navigationInfo = copy.navigationInfo;
        clipped = copy.clipped;
        viewPath = copy.viewPath;
        cachedCanvas = copy.cachedCanvas;
        cachedHeight = copy.cachedHeight;
        cachedWidth = copy.cachedWidth;
        observerData = copy.observerData;
        renderObservers = copy.renderObservers;

        currentTransform = copy.currentTransform;
        picker = copy.picker;
        transformDirty = copy.transformDirty;
        sinHorizontal = copy.sinHorizontal;
        sinVertical = copy.sinVertical;
        verticalAngle = copy.verticalAngle;
        focalLength = copy.focalLength;
        viewMatrix = copy.viewMatrix;

        device.copyFrom(copy.device);
    }

    protected void updateCachedSize() {
        // render compares these cached values with the device size when deciding whether to
        // recompute the projection. Syncing them here means a size change already on the device is
        // not seen by that comparison.
        if ((cachedWidth != device.getWidth()) || (cachedHeight != device.getHeight()) || (cachedCanvas != device.getComponent())) {
            cachedWidth = device.getWidth();
            cachedHeight = device.getHeight();
            cachedCanvas = device.getComponent();
        }
    }

    public void setFullscreen(boolean b) {
        device.setActive(b);
    }

    public final boolean isPerspective() {
        return device.isClipped();
    }

    public final boolean isAntialiased() {
        return device.needsUpdate();
    }

    /**
     * Half the view size is measured along the axis chosen by the field-of-view mode: 1 uses half
     * the width, 2 half the height, 3 half the diagonal, and any other mode the smaller half. For
     * example, at 640x480 with mode 0, halfSize is 240, and a field of view of pi/2 gives a focal length
     * of 240/tan(pi/4) = 240. The half angles are then atan(320/240), about 0.927 rad, and
     * atan(240/240) = pi/4.
     */
    private void computeProjection() {
        float halfWidth = device.getWidth() / 2.0F;
        float halfHeight = device.getHeight() / 2.0F;
        int viewType = viewpoint.getFieldOfViewMode();
        float halfSize = 0.0F;
        if (viewType == 1) {
            halfSize = halfWidth;
        } else if (viewType == 2) {
            halfSize = halfHeight;
        } else if (viewType == 3) {
            halfSize = (float) Math.sqrt((halfWidth * halfWidth) + (halfHeight * halfHeight));
        } else
            halfSize = Math.min(halfWidth, halfHeight);

        focalLength = halfSize / (float) Math.tan(viewpoint.fieldOfView.value / 2.0F);

        horizontalAngle = (float) Math.atan(halfWidth / focalLength);
        cosHorizontal = (float) Math.cos(horizontalAngle);
        sinHorizontal = (float) Math.sin(horizontalAngle);
        verticalAngle = (float) Math.atan(halfHeight / focalLength);
        cosVertical = (float) Math.cos(verticalAngle);
        sinVertical = (float) Math.sin(verticalAngle);
        // Recorded so render can tell when the viewpoint's field of view or mode has changed.
        fieldOfView = viewpoint.fieldOfView.getValue();
        this.viewType = viewType;
    }

    public int getNodeStackSize() {
        return nodeStackSize;
    }

    public void render(Node n) {
        if ((device == null) || (canvas == null))
            return;

        pickPending = false;

        if (n == null)
            return;
        // A pending size is applied first and drops the device state, so that state is rebuilt
        // below for the new size.
        if (sizeChanged) {
            sizeChanged = false;
            if (pendingWidth > 0)
                device.setWidth(pendingWidth);
            if (pendingHeight > 0)
                device.setHeight(pendingHeight);
            renderState = null;
            computeProjection();
        }

        // The device can decline the frame here, and then nothing is drawn.
        if (!device.isShadowed())
            return;

        // Built once per size. counts[1] and counts[2] are the height and width, taken from the
        // component when there is one, and counts[0] is their product: 480 by 640 gives 307200.
        // Each applet parameter is read in its own try, so one failure leaves the others set.
        if (renderState == null) {
            renderState = new ShoutDefaults();
            if (device.getComponent() != null) {
                renderState.counts[1] = device.getComponent().size().height;
                renderState.counts[2] = device.getComponent().size().width;
            } else {
                renderState.counts[1] = device.getHeight();
                renderState.counts[2] = device.getWidth();
            }
            renderState.counts[0] = renderState.counts[1] * renderState.counts[2];
            renderState.counts[4] = 98;
            // canvas must be a SylaLinViewer here, or the cast throws.
            Component c = ((SylaLinViewer) canvas).getComponent();
            if (c instanceof Applet) {
                try {
                    renderState.copyrightLines[0] = ((Applet) c).getParameter("regcode");
                } catch (Exception e) {
                }
                try {
                    renderState.copyrightLines[1] = ((Applet) c).getParameter("regname");
                } catch (Exception e) {
                }
                try {
                    renderState.copyrightLines[2] = "" + ((Applet) c).getDocumentBase();
                } catch (Exception e) {
                }
                try {
                    renderState.copyrightLines[3] = ((Applet) c).getDocumentBase().getHost().toLowerCase();
                } catch (Exception e) {
                }
            }
            device.validate(renderState);
        }
        if (n == null)
            return;

        // A LoadingInfo node only reports progress. counts[3] is 1 while the device is called with
        // the fraction and message, then goes back to 0, and no scene passes run.
        if (n instanceof LoadingInfo) {
            loading = true;
            renderState.counts[3] = 1;
            renderState.scale = ((LoadingInfo) n).fractionLoaded.getValue();
            renderState.label = ((LoadingInfo) n).message.getValue();
            device.isValid();
            renderState.counts[3] = 0;
            return;
        }

        // Only a Transform root gets a full frame; any other node type is ignored.
        if (!(n instanceof Transform))
            return;
        currentTransform = (Transform) n;

        for (int i = 0; i < renderObservers.size(); i++)
            ((RenderObserver) renderObservers.elementAt(i)).onPreRender(this, observerData.elementAt(i));

        // Recomputes when the field of view or mode differs from what computeProjection last
        // recorded, or the device size differs from the size cached after the last full render.
        if ((viewpoint != null) && ((viewpoint.fieldOfView.getValue() != fieldOfView) || (viewpoint.getFieldOfViewMode() != viewType) || (cachedWidth != device.getWidth()) || (cachedHeight != device.getHeight())))
            computeProjection();

        float vm[] = viewpoint.getMatrix();
        // The Group transforms along the path are multiplied from the root down, skipping the last
        // entry; the view matrix is the viewpoint matrix times the inverse of the result.
        if ((viewPath != null) && (viewPath.length > 1)) {
            float m2[] = new float[12];
            MatUtil.setIdentity(m2);
            for (int i = 0; i < viewPath.length - 1; i++)
                if (viewPath[i] instanceof Group)
                    m2 = MatUtil.multiply(m2, ((Group) viewPath[i]).getTransformMatrix());

            MatUtil.invert(m2, m2);
            vm = MatUtil.multiply(vm, m2);
        }
        viewMatrix = vm;
        cameraMatrix = vm;
        transformDirty = false;
        clipped = false;
        renderBackground();
        rendered = true;
        // Each pass starts from an empty node stack, whatever the previous pass left on it.
        nodeStackSize = 0;
        currentTransform.preparePass(this);

        nodeStackSize = 0;
        float zFar;
        // With no positive visibility limit, the far value is estimated as the smallest view-space
        // z over the root's local bounding box, taking the smaller product per axis. For example,
        // with vm[2] = vm[5] = 0, vm[8] = 1 and vm[11] = -10, a box with z from -5 to 5 gives zFar
        // = -10 + (-5) = -15.
        if ((getNavigationInfo() != null) && (getNavigationInfo().visibilityLimit.value > 0.0F)) {
            zFar = -getNavigationInfo().visibilityLimit.value;
        } else {
            zFar = vm[11];
            float box1[] = currentTransform.getLocalBBoxMin();
            float box2[] = currentTransform.getLocalBBoxMax();
            for (int i = 2, j = 0; j < 3; i += 3, j++) {
                float z1 = vm[i] * box1[j];
                float z2 = vm[i] * box2[j];
                if (z1 < z2)
                    zFar += z1;
                else
                    zFar += z2;
            }

        }
        // If the far value is not beyond the near one, it becomes twice the near value: -1.0 with
        // a textured device, -0.02 otherwise. A textured device then moves it out by half a
        // percent.
        float zNear = device.isTextured() ? -0.5F : -0.01F;
        if (zFar > zNear)
            zFar = 2.0F * zNear;
        if (device.isTextured()) zFar *= 1.005F;
        // The device gets the full angles, twice the half angles from computeProjection.
        device.setNearFar(2.0F * horizontalAngle, 2.0F * verticalAngle, zNear, zFar);
        device.setLod(fieldOfView, viewType);

        // Last frame's lists are cleared before collectPass runs.
        renderedNodes.removeAllElements();
        renderedObjects.removeAllElements();
        nodeStackSize = 0;
        currentTransform.collectPass(this);

        nodeStackSize = 0;
        // isOpaque and isLit let the device stop the frame after collecting or after drawing. The
        // post-render observers and the cache update run only when both checks pass.
        if (!device.isOpaque())
            return;
        currentTransform.drawPass(this);
        if (!device.isLit())
            return;
        for (int i = 0; i < renderObservers.size(); i++)
            ((RenderObserver) renderObservers.elementAt(i)).onPostRender(this, observerData.elementAt(i));

        device.isValid();
        cachedWidth = device.getWidth();
        cachedHeight = device.getHeight();
        cachedCanvas = device.getComponent();
    }

    /**
     * Returns the index where the observer equals renderObserver, through indexOf, and the data is
     * the same object as observerData, or -1. For example, with observers [A, B, A] and data [x,
     * y, z], asking for (A, z) finds 0 with x, resumes at 1, and then finds 2 with z, returning 2.
     */
    public static int indexOfObserver(Object renderObserver, Object observerData, Vector renderObservers, Vector data) {
        for (int i = 0; ; i++) {
            i = renderObservers.indexOf(renderObserver, i);
            if (i != -1) {
                if (data.elementAt(i) == observerData)
                    return i;
            } else
                return -1;
        }
    }

    public int getHeight() {
        return device.getHeight();
    }

    public void setViewpoint(Viewpoint viewpoint1) {
        setViewpointWithPath(viewpoint1, null);
    }

    public void setDoubleBuffered(boolean b) {
        device.setDirty(b);
    }

    /**
     * A null viewpoint means the default one, and the projection is recomputed at once. A path
     * longer than one entry feeds render's view matrix: the Group transforms on all but its last
     * entry are multiplied from the root down, and the inverse of the result is applied.
     */
    public void setViewpointWithPath(Viewpoint viewpoint1, Node[] path) {
        if (viewpoint1 == null) {
            viewpoint1 = defaultViewpoint;
        }
        viewpoint = viewpoint1;
        viewPath = path;
        computeProjection();
    }

    public Background getBackground() {
        return background;
    }

    boolean isClipped() {
        return clipped;
    }

    public Viewpoint getDefaultViewpoint() {
        return defaultViewpoint;
    }

    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }

    public AbstractRenderer getDevice() {
        return device;
    }
}
