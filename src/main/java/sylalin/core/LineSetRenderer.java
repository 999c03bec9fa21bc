package sylalin.core;

/**
 *  Platform-independent line rendering operations
 *
 */
 
abstract class LineSetRenderer extends RenderBase {
    
  
  /** Update colors via strategy. */
  static boolean hasVertexColors(IndexedLineSet line) {
    return GeometryColorFiller.fillLineCoordColors(line);
  }
  
  /** Update colors via strategy. */
  static boolean hasVertexNormals(IndexedLineSet line) {
    return LineSetVertexColorFiller.fillLineVertexColors(line);
  }
  
  /** Change nodes based on dirty bits. */
  protected int updateFlags(IndexedLineSet line) {
    
    int changes = 0;

    // refresh colors if flagged
    if(line.colorDirty) {
      // colorDirty stays set only when updateColors reports false, so the update is retried on the
      // next call.
      line.colorDirty = !updateColors(line);
      // 0x10 is reported whenever colors were dirty, even if the update did not complete.
      changes |= 0x10;
    }
    
    return changes;
  }
  
  /** Update coordinate colors after geometry changes. */
  protected boolean updateColors(IndexedLineSet line) {

    IndexedFloatArray iface = (IndexedFloatArray)line.geometryData;

    // bind data based on colorPerVertex and colorBinding
    if(line.colorValues==null) {
        // With no color values, both cached arrays are dropped and both dirty flags cleared, and
        // the update counts as done.
        iface.weights = null;
        iface.scratch = null;
        line.adjacencyDirty = false;
        line.normalsDirty = false;       
        return true;
    }
    
    // resolve if color per vertex
    if(line.colorPerVertex.value) {
      // add colors to each vertex
      line.adjacencyDirty = hasVertexColors(line);
      line.normalsDirty = false;
      iface.weights = null;
    }
    else {
      // Only one of weights and scratch keeps data: the per-vertex path drops weights, and this
      // path drops scratch.
      line.adjacencyDirty = false;
      line.normalsDirty = hasVertexNormals(line);
      iface.scratch = null;
    }
    
    return true;
  }
}
