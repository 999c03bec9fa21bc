/*
 * Draws a PointSet as one primitive through the OpenGL device, with a single color processor
 * registered on the first call. apply refreshes the geometry, copies dirty points, sets the
 * material from the clip shape's appearance, sets the point scale and the transform, and then
 * draws. setContext must run before apply, because it supplies rD.
 */
package sylalin.core;

import sylalin.core.awt.OGLRenderDevice;
import sylalin.core.awt.ProcessorRegistry;

/**
 * An OpenGL implementation of a PointSet renderer.
 */
/* package */class OGLNR_PointSet extends RenderBase {
    
    /** The render device. */
    OGLRenderDevice rD;
    
    /** The effect handle. */
    private int effectId = -1;

    /** The color key. */
    private int colorKey;

    protected int prepareFlags(PointSet pc) {
        int renderFlags = 0;

        // If copyPoints fails, the set stays dirty and the copy is tried again on the next call;
        // 0x10 is returned either way.
        if (pc.pointsDirty) {
            pc.pointsDirty = !pc.copyPoints();
            renderFlags |= 0x10;
        }

        return renderFlags;
    }

    public final String getName() {
        return "OGL";
    }

    public void apply(Node node) {

        PointSet pointCloud = (PointSet) node;

        if (effectId == -1) {
            ProcessorRegistry registry = new ProcessorRegistry();
            registry.setDevice(context.getDevice());
            String prefix = "sylalin.core.awt.ogl.OGL";
            colorKey = registry.addProcessor(prefix + "PointSet_Color"); // $NON-NLS-1$
            effectId = rD.addEffect(registry);
        }

        pointCloud.updateGeometryData();
        FloatArray cs = ((FloatArray) pointCloud.geometryData);
        if (cs.count == 0) {
            return;
        }

        prepareFlags(pointCloud);

        Shape clip = context.getClipShape();
        // An appearance is used only when the field holds exactly one entry and that entry is an
        // Appearance; anything else draws with no material.
        Appearance appearance = (clip.appearance == null || clip.appearance.value == null
                || clip.appearance.value.length != 1 || !(clip.appearance.value[0] instanceof Appearance) ? null
                : (Appearance) clip.appearance.value[0]);
        
        if (appearance != null) {
            scene.setMaterial((Material)appearance.material.value,false,false);
        } else {
            scene.setMaterial(null,false,false);
        }

        // A point size of zero or below falls back to 1.
        if (pointCloud.pointSize.value > 0) {
            cs.scale = pointCloud.pointSize.value;
        } else {
            cs.scale = 1;
        }

        float[] forward = context.getCameraMatrix();

        rD.setTransform(forward, context.isTransformDirty(), context.isClipped());
        rD.drawPrimitive(effectId,colorKey,cs,0,null);
    }

    /** {@inheritDoc} */
    public void setContext(ShoutRenderer rC) {
        super.setContext(rC);
        rD = (OGLRenderDevice) rC.getDevice();
    }

}
