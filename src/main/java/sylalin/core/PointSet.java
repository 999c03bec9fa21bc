/*
 * Point geometry whose drawing is delegated to a renderer class chosen at run time from the
 * device's name. A pointSize change marks pointsDirty through the field observer.
 * updateGeometryData records in pointsCompatible whether there are at least as many colour values
 * as coordinate values.
 */
package sylalin.core;

public class PointSet extends Geometry implements FieldObserver {

	public final FloatField pointSize = new FloatField(this, "pointSize", 0x19, 1.0f);

	protected boolean pointsDirty;
	protected boolean pointsCompatible;
	RenderBase nativeRenderer = null;
	
	public PointSet() {
		super();
		geometryData = new FloatArray();
		pointSize.addFieldObserver(this, null);
	}

	public void onFieldChange(Field field, Object param) {
		super.onFieldChange(field, param);
		if (field == pointSize) {
			pointsDirty = true;
		}
	}

	protected int updateGeometryData() {
		int ret = super.updateGeometryData();
		if (colorDirty) {
			// Fewer colour values than coordinates clears colorDirty and marks the colours
			// incompatible; otherwise they count as compatible.
			if (colorValues.value.length < coordPoints.value.length) {
				colorDirty = false;
				pointsCompatible = false;
			} else {
				pointsCompatible = true;
			}
		}
		return ret;
	}
	
	/**
	 * Copies three floats per vertex, for count vertices, from colorValues into the array's
	 * scratch buffer; the buffer grows to 3 * count when too short and is reused otherwise, and
	 * the source must hold at least that many floats.
	 */
	protected boolean copyPoints() {
		float[] temp = null;
		ValueArray array = (FloatArray)geometryData;
    float[] src = colorValues.value;
    int numVertices = array.count;
    temp = array.scratch;
    if(temp == null || temp.length < 3 * numVertices) {
      temp = array.scratch = new float[3 * numVertices];
    }
    int srcIndex = 0;
    int i = 0;
    int j = 0;
    while(i < numVertices) {
      temp[j++] = src[srcIndex++];
      temp[j++] = src[srcIndex++];
      temp[j++] = src[srcIndex++];
      i++;
    }
		return true;
	}

	public void update(ShoutRenderer ctx) {
		if (ctx == null) return;
		String currentRendererName = ctx.getDevice().getName();
    // the native renderer class is chosen by the current renderer's name
    if(nativeRenderer == null || nativeRenderer.getName() != currentRendererName) {
      nativeRenderer = RenderBase.create("sylalin.core." + currentRendererName + "NR_PointSet");
      // If no class can be created, nothing is drawn, and the next update tries again.
      if(nativeRenderer == null) return;
      nativeRenderer.setContext(ctx);
    }
    nativeRenderer.apply(this);
	}
	
	protected void finalize() throws Throwable {
		// Detaches the observer registered in the constructor.
		pointSize.removeFieldObserver(this);
		super.finalize();
	}
	
	protected boolean isDirectRenderable() {
		return false;
	}

}
