package sylalin.core;

/**
 *  Platform-independent triangle rendering operations
 *
 */

abstract class MeshRenderer extends RenderBase {
    
  /**
   * Bits tested in the colorOnly argument of updateMeshFlags. FLAG_COLOR there holds back the face
   * rebuild.
   */
  protected final int FLAG_COLOR = 1;
  protected final int FLAG_NORMAL = 2;
  
  /** Update colors via strategy. */
  static boolean hasTexCoords(Mesh mesh) {
    return GeometryColorFiller.fillCoordColors(mesh);
  }
  
  /** Update colors via strategy. */
  static boolean hasTriangleNormals(Mesh mesh) {
    return MeshVertexColorFiller.fillVertexColors(mesh);
  }
  
  /** Change nodes based on dirty bits. */
  protected int updateMeshFlags(Mesh mesh, int colorOnly) {
    

    int changes = 0;

    // refresh colors if flagged
    if(mesh.colorDirty) {
      // colorDirty stays set only when updateVertexData reports false, so the update is retried on
      // the next call.
      mesh.colorDirty = !updateVertexData(mesh);
      changes |= 0x10;
    }
    
    // rebuild faces unless the caller only updates colors
    if(mesh.normalsInvalid && (colorOnly&FLAG_COLOR)==0) {
      
      // Runs only when FLAG_COLOR is clear in colorOnly. Otherwise normalsInvalid stays set for a
      // later call. facesDirty follows isValid().
      if(mesh.isValid())
        mesh.facesDirty = true;
      else
        mesh.facesDirty = false;
        
      // 8 is reported and normalsInvalid cleared whether or not the mesh is valid.
      changes |= 8;
      mesh.normalsInvalid = false;
    }
    
    return changes;
  }
  
  /** Update coordinate colors after geometry changes. */
  protected boolean updateVertexData(Mesh mesh) {

    TriangleArray iface = (TriangleArray)mesh.geometryData;

    // bind data based on colorPerVertex and colorBinding
    if(mesh.colorValues==null) {
        // With no color values, both cached arrays are dropped and both dirty flags cleared, and
        // the update counts as done.
        iface.normals = null;
        iface.scratch = null;
        mesh.adjacencyDirty = false;
        mesh.normalsDirty = false;       
        return true;
    }
    
    // resolve if color per vertex
    if(mesh.colorPerVertex.value) {
      // add colors to each vertex
      mesh.adjacencyDirty = hasTexCoords(mesh);
      mesh.normalsDirty = false;
      iface.normals = null;
    }
    else {
      // Only one of normals and scratch keeps data: the per-vertex path drops normals, and this
      // path drops scratch.
      mesh.adjacencyDirty = false;
      mesh.normalsDirty = hasTriangleNormals(mesh);
      iface.scratch = null;
    }
    
    return true;
  }
  
  /**
   *  Return {@link Material} from appearance.
   */
  protected final Material getMaterial(BaseAppearance appearance) {

    // This and the appearance helpers below cast to MultiAppearance, so any other BaseAppearance
    // throws ClassCastException.
    MultiAppearance ma = (MultiAppearance)appearance;
    
    return (Material)ma.material.value;
  }
  
  /**
   *  Check whether should blend using appearance setting.
   */
  protected final boolean hasAlphaBlend(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).transparent;
  }

  /**
   *  Return the appearance's skip-lighting setting.
   */
  protected final boolean hasSmoothShading(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).skipLighting;
  }


  /**
   *  Return the appearance's opacity-map setting.
   */
  protected final boolean isDoubleSided(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).hasOpacityMap;
  }
  
  /**
   *  Pass the appearance's material and texture settings to the device.
   */
  protected final void applyAppearance(BaseAppearance appearance, boolean lit, boolean textured) {

    MultiAppearance ma = (MultiAppearance)appearance;

    // The material is passed only when hasMaterial is set. A texture is passed only when the map
    // exists and textured is true. Otherwise the device gets a null texture with no repeat, zero
    // offset and no modulation.
    if(ma.hasMaterial)
      scene.setMaterial((Material)ma.material.value, false, lit);
    else
      scene.setMaterial(null, false, lit);

    if(ma.hasDiffuseMap && textured) {
      scene.setTexture(ma.texture, ma.diffuseRepeatS, ma.diffuseRepeatT,
        ma.diffuseOffsetU, ma.diffuseOffsetV, ma.diffuseBilinear);
      return;
    }
    scene.setTexture(null, false, false, 0.0F, 0.0F, false);
  }
  
  /**
   *  Check whether should draw lines at edges from appearance setting.
   */
  protected final boolean hasWireStyle(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).wire.value;  
  }

  /**
   *  Check whether should draw points at vertices from appearance setting.
   */
  protected final boolean hasPointStyle(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).point.value;  
  }
  
  /**
   *  Check whether should draw solid faces from appearance setting.
   */
  protected final boolean hasSolidStyle(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).solid.value; 
  }
  
  /**
   *  Check whether appearance has a diffuse map.
   */
  protected final boolean isTextured(BaseAppearance appearance) {
    
    return  ((MultiAppearance)appearance).hasDiffuseMap;
  }
  
  /**
   *  Check whether appearance has a material.
   */
  protected final boolean hasTextureMap(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).hasMaterial;
  }

  protected final boolean hasSelfIllumination(BaseAppearance appearance) {

    return ((MultiAppearance)appearance).selfIlluminate.value;
  }


  
  /**
   *  Returns true when a row of the 3x3 matrix differs from unit length
   *  by more than EPSILON. <p>
   */
  protected final boolean isOrthonormal(float[] m, float EPSILON) {

    float z;
    // Checks squared row lengths only, not whether rows are perpendicular. Row (0.6, 0.8, 0) gives
    // 0 and passes. Row (1, 1, 0) gives |1 - 2| = 1 and returns true.
    z = 1 - (m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
    if (Math.abs(z) > EPSILON)
      return true;
    z = 1 - (m[3] * m[3] + m[4] * m[4] + m[5] * m[5]);
    if (Math.abs(z) > EPSILON)
      return true;
    z = 1 - (m[6] * m[6] + m[7] * m[7] + m[8] * m[8]);
    if (Math.abs(z) > EPSILON)
      return true;

    return false;
  }  
  
  /**
   *  Compute per-triangle edge flags for triangle strips separated by -1.<p>
   */
  protected boolean buildFaceMasks(TriangleArray iface, int[] indexes, int[] hints, 
    boolean ccw) {

    // Fewer than three indices returns false and leaves edgeMasks untouched.
    if(indexes==null || indexes.length<3)
      return false;
    
    int faceCount    = iface.triangleCount;
    int[] faceFlags  = iface.edgeMasks;
    // Reused when long enough. triangleCount must be at least the number of triangles the strips produce,
    // or the write below runs past the array.
    if(faceFlags==null || faceFlags.length<faceCount)
      faceFlags=iface.edgeMasks=new int[faceCount];

    int runCount = indexes.length;
    // Hints are used only when they are at least as long as indexes and have -1 in exactly the
    // same places.
    boolean normalVisible = (hints!=null && hints.length>=runCount);  

    // hints are ignored unless their -1 separators line up with the indexes
    if(normalVisible) {
      for(int index = 0; index < runCount; index++) {
        if((indexes[index]==-1) != (hints[index]==-1)) {
          normalVisible = false;
          break;
        }
      }
    }

    int face = 0;
    int index = 0;
    int faceMask;
    while(index < runCount) {
      // skip separators and indices that cannot start a triangle
      if(indexes[index]==-1 || index+2 >= runCount
         || indexes[index+1]==-1 
         || indexes[index+2]==-1) {
        index++;
        continue;
      }

      // each further index of the strip adds one triangle
      do {
        // Strip 0 1 2 3 -1 gives triangles (0,1,2) and (1,2,3), so two masks. Without hints every
        // mask is MODE_MASK. With hints, ccw false swaps the bits given by the second and third
        // vertices.
        if(index+2 < runCount && indexes[index+1]!=-1 && indexes[index+2]!=-1) {
          if(normalVisible) {
            faceMask = hints[index]==1?TriangleArray.MODE_FIRST:TriangleArray.MODE_NONE;
            if(ccw)
              faceMask |= (hints[index+1]==1?TriangleArray.MODE_SECOND:TriangleArray.MODE_NONE)
                        | (hints[index+2]==1?TriangleArray.MODE_ALL:TriangleArray.MODE_NONE);
            else
              faceMask |= (hints[index+1]==1?TriangleArray.MODE_ALL:TriangleArray.MODE_NONE)
                        | (hints[index+2]==1?TriangleArray.MODE_SECOND:TriangleArray.MODE_NONE);
          }
          else
            faceMask = TriangleArray.MODE_MASK;

          faceFlags[face++] = faceMask;
        }
      }
      while(++index < runCount && indexes[index]!=-1);

      // Steps past the -1 that ended the strip.
      index++;
    }

    return true;
  }
}
