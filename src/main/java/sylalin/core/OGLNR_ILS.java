/*
 * Renders an indexed line set through a one-time registered OpenGL line effect, using the device
 * taken from the context in setContext. Each apply updates the line geometry, skips empty data,
 * sets the clip shape's material or none, sets the line width, transform and flags, then draws
 * with the single color technique.
 */
package sylalin.core;

import sylalin.core.awt.OGLRenderDevice;
import sylalin.core.awt.ProcessorRegistry;

class OGLNR_ILS extends LineSetRenderer {

	OGLRenderDevice renderDevice;

	private int lineShaderId = -1;
	private int lineColorTechnique;

	public final String getName() {
		return "OGL";
	}

	public void apply(Node node) {
		IndexedLineSet ils = (IndexedLineSet) node;

		int drawFlags = 0;

		// Registers the line processor and effect on the first apply only; the device from
		// setContext must already be in place.
		if (lineShaderId == -1) {
			ProcessorRegistry renderer = new ProcessorRegistry();
			renderer.setDevice(scene);
			String ps = "sylalin.core.awt.ogl.OGL";
			lineColorTechnique = renderer.addProcessor(ps + "LineSet_Color");
			
			lineShaderId = renderDevice.addEffect(renderer);
		}
		
		ils.updateGeometryData();
		
		IndexedFloatArray ina = (IndexedFloatArray)ils.geometryData;
		// An offset of 0 is treated as no line data, so nothing is drawn.
		if( ina.offset == 0 )
			return;
		
		updateFlags( ils );

		// Check if the Lineset has an Appearance attached
		Shape clipShape = context.getClipShape();
		Appearance ap = null; 
		if(clipShape.appearance!=null && clipShape.appearance.value!=null && clipShape.appearance.value.length>=1){
			if(clipShape.appearance.value[0] instanceof Appearance){
				ap = (Appearance)clipShape.appearance.value[0];
			}
		}

		if( ap != null )
			scene.setMaterial( (Material)ap.material.value, false, false );
		else
			scene.setMaterial( null, false, false );

		// A non-positive line width falls back to 1.
		if(ils.lineWidth.value>0.0f)
			ina.scale = ils.lineWidth.value;
		else
			ina.scale = 1.0f;

		if( ils.adjacencyDirty )
			drawFlags |= 0x20;

		renderDevice.setTransform( context.getCameraMatrix(), context.isTransformDirty(), context.isClipped() );		
		renderDevice.drawPrimitive( lineShaderId, lineColorTechnique, ina, drawFlags, null );	
	}

	/**
	 * Must run before apply, since apply draws through the device cast here.
	 */
	public void setContext(ShoutRenderer context) {
		super.setContext(context);
		renderDevice = (OGLRenderDevice) context.getDevice();
	}
}
