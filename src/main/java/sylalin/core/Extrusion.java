package sylalin.core;

import sylalin.math.MatUtil;
import sylalin.math.Quaternion;

/** Subclass of IndexedFaceSet, so supports coordIndex, texCoordIndex, etc. fields */
public class Extrusion extends IndexedFaceSet implements FieldObserver {	
  
  ////////////////////////
  // default parameters //
  ////////////////////////
  public final float defaultCrossSection[] = { 1, 1, 1, -1, -1, -1, -1, 1, 1, 1 };
  /**
   * Axis (0,0,1) with angle 0: no rotation.
   */
  public final float defaultOrientation[] = { 0, 0, 1, 0 };
  public final float defaultScale[] = { 1, 1 };
  /**
   * Two points, from (0,-1,0) to (0,1,0).
   */
  public final float defaultSpine[] = { 0, -1, 0, 0, 1, 0 };

  ///////////////////////////////
  // user-settable bits/fields //
  ///////////////////////////////
  
  /** Set true if you want the beginning of the Extrusion to be capped, false if you don't.<br>
      Defaults to true. */
  public final BooleanField beginCap;
  
  /** The 2D shape extruded along the spine.<br>
      Defaults to a square.*/
  public final FloatArrayField crossSection;
  
  /** Set true if you want the end of the Extrusion to be capped, false if you don't.<br>
      Defaults to true. */
  public final BooleanField endCap;

  /** Arbitrary rotations applied to cross section promenant at each point of the spine.<br>
      Defaults to zero rotation. */
  public final FloatArrayField orientation;

  /** Arbitrary scalings applied to cross section promenant at each point of the spine.<br>
      Defaults to one. */
  public final FloatArrayField scale;

  /** The set of 3D points defining the Extrusion's center line.<br>
      Defaults to a two-point, 2-unit variant of straight-up.  */
  public final FloatArrayField spine;

  /** Set true if you want texCoorIndex to contain an index of vertices in coord.point, 
      one index for each vertex (no dupes suplied for "seams").<br>
      Defaults to true.  */
  public final BooleanField doTextureCoords;

  ////////////////////////////////////
  // internal bookkeeping variables //
  ////////////////////////////////////
  
  /** internal flag that indicates geometry needs to be rebuilt */
  protected boolean extrusionDirty = true;

  /** cache of crossSection contents */
  protected float[] crossSectionPoints;

  /** cache of orientation contents */
  protected float[] orientationValues;

  /** cache of scale contents */
  protected float[] scaleValues;

  /** cache of spine contents */
  protected float[] spinePoints;

  /** caches whether we should build a begin cap (may be disabled if spec is not sane) */
  protected boolean hasBeginCap = false;

  /** caches whether we should build an end cap (may be disabled if spec is not sane) */
  protected boolean hasEndCap = false;

  /** caches whether we should build the main sweep (may be disabled if spec is not sane) */
  protected boolean hasSweep = false;

  /** caches whether crossSection forms a closed loop as given. */
  protected boolean crossSectionClosed = false;

  /** number of unique points that make up a cap */
  protected int capPointCount = 0;

  /** number of points that make up a cross-section ring */
  protected int spinePointCount = 0;

  /** number of rings around spine */
  protected int spineSegmentCount = 0;

  /** cached coordinate frames, one per spine point */
  protected Quaternion[] spineFrames = null;

  ///////////////////////////////////////////
  // Some math handy variables for spine frame computations
  ///////////////////////////////////////////

  protected final float[] xAxis = new float[] { 1, 0, 0 };
  /**
   * Scratch buffers shared by every call. rotationBetween and computeSpineFrames overwrite them,
   * so these methods cannot be nested or run at the same time.
   */
  protected final float[] yAxis = new float[] { 0, 1, 0 };
  protected final float[] zAxis = new float[] { 0, 0, 1 };
  float dotProduct;
  protected float[] segmentPrev = new float[3];
  protected float[] segmentNext = new float[3];
  protected float[] binormal = new float[3];
  protected float[] tangent = new float[3];
  protected float[] normal = new float[3];
  protected float[] prevNormal = new float[3];
  protected float[] endTangent = new float[3];
  Quaternion tmpRotation = new Quaternion();
  float[] tmpAxisAngle = new float[4];
  final float PARALLEL_THRESHOLD = 0.99f;

  //
  // storage for temporary point calculations
  //
  float[] spinePoint = new float[3];
  /**
   * Only x and z are ever set. The y entry stays 1 because cross section vertices have y = 0.
   */
  float[] scaleFactor = new float[] { 1f, 1f, 1f };
  Quaternion currentFrame = null;
  float[] tmpVertex = new float[3];

  /*! Used to cache computed texture coordinates.
   */
  float[] crossSectionTexU = null; ///!< tex coords index by crossSection point idx
  float[] spineTexV = null;        ///!< tex coords index by spine ring idx
  float[] capTexCoords = null;     ///!< tex coords index 2*capPointIdx, so u,v pairs, shared by both caps

  ///////////////////////////////////////////
  // construction
  ///////////////////////////////////////////
  
  /** Constructs a Extrusion with a square cross-section and straight-up spine.
      The Extrusion will be capped at both ends.  <br><br>
      See class definition for a complete list of user-specifiable parameters 
      and their defaults. */
  public Extrusion() {
    // first make fields
    beginCap = new BooleanField(this, "beginCap", 0, true);
    crossSection = new FloatArrayField(this, "crossSection", 11, defaultCrossSection);
    endCap = new BooleanField(this, "endCap", 0, true);
    orientation = new FloatArrayField(this, "orientation", 33, defaultOrientation);
    scale = new FloatArrayField(this, "scale", 11, defaultScale);
    spine = new FloatArrayField(this, "spine", 13, defaultSpine);
    doTextureCoords = new BooleanField(this, "doTextureCoords", 0, true);

    // Register field change listener
    beginCap.addFieldObserver(this, null);
    crossSection.addFieldObserver(this, null);
    endCap.addFieldObserver(this, null);
    orientation.addFieldObserver(this, null);
    scale.addFieldObserver(this, null);
    spine.addFieldObserver(this, null);
  }

  protected void finalize() throws Throwable {
    // remove field listener before disappearing
    beginCap.removeFieldObserver(this);
    crossSection.removeFieldObserver(this);
    endCap.removeFieldObserver(this);
    orientation.removeFieldObserver(this);
    scale.removeFieldObserver(this);
    spine.removeFieldObserver(this);

    super.finalize();
  }
  
  /** Callback method that responds to changes to fields. */
  public void onFieldChange(Field whichField, Object eventObject) {
    if (whichField == beginCap ||
        whichField == crossSection ||
        whichField == endCap ||
        whichField == orientation ||
        whichField == scale ||
        whichField == spine)
      {
        // Only a flag is set; geometry is rebuilt on the next computeBounds. doTextureCoords is
        // not observed, so changing it alone does not set the flag.
        extrusionDirty = true;
      }
    else
      super.onFieldChange(whichField, eventObject);
  }

  /** 
   * utility function to check whether two spine points coincide within epsilon.
   */
  protected boolean spinePointsEqual(float p[], int idx1, int idx2) {
      // The indices count points, not floats. Each coordinate is compared against the absolute
      // epsilon on its own.
      idx1 *= 3;
      idx2 *= 3;

      if (Math.abs(p[idx1] - p[idx2]) > epsilon)
          return false;
      if (Math.abs(p[idx1+1] - p[idx2+1]) > epsilon)
          return false;
      if (Math.abs(p[idx1+2] - p[idx2+2]) > epsilon)
          return false;

      return true;
  }

  /** Helper function to check and see if we have valid data to work with. */
  protected boolean hasValidInput() {
    // The sweep needs at least 2 cross section points (x,z pairs) and 2 spine points (x,y,z
    // triples), with lengths divisible by 2 and 3.
    if (crossSection.getValue() == null || crossSection.getValue().length < 4)
      return false;
    if (spine.getValue() == null || spine.getValue().length < 6)
      return false;
    // check for some sanity
    if (crossSection.getValue().length % 2 != 0 || spine.getValue().length % 3 != 0)
      return false;

    return true;
  }

  protected boolean vectorsEqual(float p[], float q[]) {
      if (Math.abs(p[0] - q[0]) > epsilon)
          return false;
      if (Math.abs(p[1] - q[1]) > epsilon)
          return false;
      if (Math.abs(p[2]-q[2]) > epsilon)
        return false;
      return true;
  }

  /** utility function to do cross product of two 3D vectors in-place */ 
  protected void cross(float p[], float q[], float result[]) {
    // result must be a separate array from p and q, because result[0] is written before p and q
    // are fully read.
    result[0] =  p[1]*q[2] - p[2]*q[1];
    result[1] =  q[0]*p[2] - q[2]*p[0];
    result[2] =  p[0]*q[1] - p[1]*q[0];
  }

  /** utility function to compute the points of a ring and write them into returnArray.
   * @return The index in returnArray after the last value written
   */ 
  protected int emitRing(int spineIdx, float returnArray[], int arrayIdx, int ptCount) { 
      // Compute vars that are looped over on outer loop.
      spinePoint[0] = spinePoints[spineIdx*3];
      spinePoint[1] = spinePoints[spineIdx*3 + 1];
      spinePoint[2] = spinePoints[spineIdx*3 + 2];

      // Per-point scale is used only when scale has a pair for every spine point. Otherwise every
      // ring is unscaled. A 4-point spine needs 8 values; with 6, all rings use 1.
      if (scaleValues.length/2 >= spinePoints.length/3) {
        scaleFactor[0] = scaleValues[spineIdx*2];
        scaleFactor[2] = scaleValues[spineIdx*2 + 1];
      } else {
        scaleFactor[0] = scaleFactor[2] = 1.f; // no scale (bad) value
      }

      // If there are fewer frames than spine points, frame 0 is used.
      if (spineFrames == null) {
        currentFrame = null; // no orientation
      } else if (spineFrames.length > spineIdx) {
        currentFrame = spineFrames[spineIdx];
      } else {
          currentFrame = spineFrames[0];
      }

      // now go through and cache all locations of points on this ring
      for (int crossIdx = 0; crossIdx < ptCount; crossIdx++) {
          tmpVertex[0] = crossSectionPoints[crossIdx*2]*scaleFactor[0];
          // Because the cross section sits at y = 0, the frame's rotation of the y axis onto the
          // tangent carries the ring perpendicular to the spine.
          tmpVertex[1] = 0.f; // cross section lies in the x-z plane.
          tmpVertex[2] = crossSectionPoints[crossIdx*2 + 1]*scaleFactor[2];

          currentFrame.xform(tmpVertex);
          tmpVertex[0] = tmpVertex[0] + spinePoint[0];
          tmpVertex[1] = tmpVertex[1] + spinePoint[1];
          tmpVertex[2] = tmpVertex[2] + spinePoint[2];

          // store final location to coord.point cache.
          returnArray[arrayIdx++] = tmpVertex[0];
          returnArray[arrayIdx++] = tmpVertex[1];
          returnArray[arrayIdx++] = tmpVertex[2];
      }

      return arrayIdx;
  }

  /**
   * Sets q to a rotation taking vector0 onto vector1. Both should be unit length, since dot is
   * compared with +1 and -1. Shared fields hold the axis and angle, so a nested call would
   * overwrite them.
   */
  protected void rotationBetween(float vector0[], float vector1[], Quaternion q) {
    dotProduct = MatUtil.dot(vector0, vector1);
    if (Math.abs(dotProduct - 1.f) < epsilon) {
      q.makeIdent();
      return;
    }
    if (Math.abs(dotProduct + 1.f) < epsilon) {
      // vectors are 180deg apart
      if (!vectorsEqual(vector0, zAxis) && !vectorsEqual(vector1, zAxis))  {
        // The cross product is zero for opposite vectors, so the axis is the part of z
        // perpendicular to vector0. For (0.6,0,0.8): proj 0.8 gives axis (-0.48,0,0.36), whose dot
        // with vector0 is 0.
        float proj = MatUtil.dot(vector0, zAxis);
        rotationAxis[0] = -proj*vector0[0];
        rotationAxis[1] = -proj*vector0[1];
        rotationAxis[2] = 1-proj*vector0[2];
      } else {
        rotationAxis[0] = 0.f;
        rotationAxis[1] = 1.f;
        rotationAxis[2] = 0.f;
      }
      rotationAngle = 3.14159f;
    } else {
      cross(vector0, vector1, rotationAxis);
      rotationAngle = (float) Math.acos(dotProduct);
    }

    MatUtil.normalize(rotationAxis);
    tmpAxisAngleBuf[0] = rotationAxis[0];
    tmpAxisAngleBuf[1] = rotationAxis[1];
    tmpAxisAngleBuf[2] = rotationAxis[2];
    tmpAxisAngleBuf[3] = rotationAngle;

    q.setAxisAngle(tmpAxisAngleBuf);
  }

  /**
   * First rotates y onto heading, then turns the resulting z onto normal. When normal is
   * perpendicular to heading, the second axis lies along heading, so y stays on heading.
   */
  protected void alignFrame (Quaternion q, float heading[], float normal[]) {

      rotationBetween(yAxis, heading, q);

      float[] tmpVec = new float[] { 0.f, 0.f, 1.f };
      q.xform(tmpVec); // tmpVec is now the z axis of the frame that aligns the y-axis on heading
      
      rotationBetween(tmpVec, normal, tmpQuat);
      q.mult(tmpQuat, q);
  }

  /** Computes heading vectors and rotations about them to align coordinate frames with spine */
  protected void computeSpineFrames() {
    // spineSegmentCount holds the number of spine points (one frame each), not the number of
    // segments.
    if (spineSegmentCount < 1) {
      spineFrames = null;
      return;
    }

    // Frames are reused while the spine point count is unchanged.
    if (spineFrames == null || spineFrames.length != spineSegmentCount) {
      spineFrames = new Quaternion[spineSegmentCount];
      for (int idx = 0; idx < spineSegmentCount; idx++) {
          spineFrames[idx] = new Quaternion();
      }
    }

    if (spineSegmentCount == 1) { // don't bother with orthogonalizing
      spineFrames[0].makeIdent();
    }
    
    if (spineSegmentCount == 2) {
      // rotation to compute align y-axis pointing along the segment is both the first and last frame.
      subtractSpinePoints(spinePoints, 1, 0, segmentNext);
      MatUtil.normalize(segmentNext);
      rotationBetween(yAxis, segmentNext, spineFrames[0]);
      rotationBetween(yAxis, segmentNext, spineFrames[1]);
      return;
    }

    // A loop needs at least 4 points, first equal to last, and neither end repeating its
    // neighbour. Point 0's tangent then runs from point n-2 to point 1, across the seam.
    if (spineSegmentCount >= 4
        && spinePointsEqual(spinePoints, 0, spineSegmentCount-1) 
        && ! spinePointsEqual(spinePoints, 0, 1)
        && ! spinePointsEqual(spinePoints, spineSegmentCount-1, spineSegmentCount-2))
        { // form a closed loop, so vertex normals for first point are not degenerate and should be calculated using the last and first points.
            subtractSpinePoints(spinePoints, 1, spineSegmentCount - 2, tangent);
            MatUtil.normalize(tangent);

            subtractSpinePoints(spinePoints, spineSegmentCount - 2, spineSegmentCount - 1, segmentPrev); // vector from final spine pt to spine pt idx 1;
            subtractSpinePoints(spinePoints, 1, 0, segmentNext); // vector from first point to segment 1
            cross(segmentNext, segmentPrev, normal);
            MatUtil.normalize(normal);
        } else {
          // do a scan over points and find first point that is not degenerate.
          firstDistinctIndex = 0;
          for (int idx = 1; idx < spineSegmentCount; idx++) {
            if (spinePointsEqual(spinePoints, 0, idx)) continue;
            firstDistinctIndex = idx;
            break;
          }

          if (firstDistinctIndex == 0) {
            // all points are degenerate.  just say that our first frame is the ident orientation and move on.
            for (int idx = 0; idx < spineSegmentCount; idx++) {
              spineFrames[idx].makeIdent();
            }

            return;
          }

          subtractSpinePoints(spinePoints, firstDistinctIndex, 0, tangent);
          MatUtil.normalize(tangent);
          subtractSpinePoints(spinePoints, 0, firstDistinctIndex, segmentPrev);
          boolean foundNonDefault = false;
          // Looks for a third point off the line through point 0 and firstDistinctIndex. The
          // normal test is an exact zero check, not epsilon.
          for (int idx = firstDistinctIndex + 1; idx < spineSegmentCount; idx++) {
            subtractSpinePoints(spinePoints, idx, firstDistinctIndex, segmentNext);
            cross(segmentNext, segmentPrev, normal);

            // if we find a non-degenerate normal we're good to go

            if (normal[0] != 0.f || normal[1] != 0.f || normal[2] != 0.f ) {
              foundNonDefault = true;
              MatUtil.normalize(normal);
              break;
            }
          }

        // With no plane to take a normal from, each frame only rotates y onto the one tangent.
        if (! foundNonDefault) {
            // all spine points are collinear, so align every frame with the tangent.
          for (int idx = 0; idx < spineSegmentCount; idx++) {
            rotationBetween(yAxis, tangent, spineFrames[idx]);
          }

          return;
        }
      }
            
      // we have a valid normal; flip it so it points towards +z
      if (normal[2] < 0.f) {
        normal[0] *= -1.f;
        normal[1] *= -1.f;
        normal[2] *= -1.f;
      }
      alignFrame(spineFrames[0], tangent, normal);
      cross(tangent, normal, binormal);
      MatUtil.normalize(binormal);
            
      System.arraycopy(normal, 0, prevNormal, 0, 3);
            
      for (int idx = 1; idx < spineSegmentCount-1; idx++) {
          // Central difference: the tangent runs from the previous point to the next.
          subtractSpinePoints(spinePoints, idx+1, idx-1, tangent);
          MatUtil.normalize(tangent);

          subtractSpinePoints(spinePoints, idx-1, idx, segmentPrev);
          subtractSpinePoints(spinePoints, idx+1, idx, segmentNext);

          MatUtil.normalize(segmentPrev);
          MatUtil.normalize(segmentNext);
          cross(segmentNext, segmentPrev, normal);
            
          // check for degenerate normal (colinear with either prev or next segment)
          if (Math.abs(MatUtil.dot(segmentPrev, segmentNext)) > PARALLEL_THRESHOLD) {
              // so just default to the normal orientation from the last non-degenerate segment
              System.arraycopy(prevNormal, 0, normal, 0, 3);
          }

          // check normal alignment
          MatUtil.normalize(normal);
          // Keeping the normal in prevNormal's half-space stops the frame flipping 180 degrees
          // between neighbouring points.
          if (MatUtil.dot(normal, prevNormal) < 0.) {
              normal[0] *= -1.;
              normal[1] *= -1.;
              normal[2] *= -1.;
          }

          // check degenerate tangent
          if (!(tangent[0] == 0.f && tangent[1] == 0.f && tangent[2] == 0.f)) {
              // binormal from tangent and normal
              cross(tangent, normal, binormal);
              MatUtil.normalize(binormal);
          }

          // Rebuilds the tangent from normal and binormal, so the two vectors given to alignFrame
          // are perpendicular.
          cross(normal, binormal, tangent);
          MatUtil.normalize(tangent);

          // now we know normal and tangent vectors we want at this point; compute x, y displacement rotation from y-axis
          alignFrame(spineFrames[idx], tangent, normal);
            
          System.arraycopy(normal, 0, prevNormal, 0, 3);
      }
            

      // case of closed loop means first and last point are actually the same point and frames should be aligned as well.
      if (spinePointsEqual(spinePoints, 0, spineSegmentCount - 1)) {
          spineFrames[spineSegmentCount-1].setQuat(spineFrames[0]);
          return;  // this is a closed loop, so our work is done.
      } 

      // not a closed path, so use the direction of the last segment as tangent
      subtractSpinePoints(spinePoints, spineSegmentCount - 1, spineSegmentCount - 2, endTangent);
      if (! (endTangent[0] == 0.f && endTangent[1] == 0.f && endTangent[2] == 0.f)) {
          tangent[0] = endTangent[0];
          tangent[1] = endTangent[1];
          tangent[2] = endTangent[2];
      }
      // no-op in the case of degenerate endpoints, otherwise, force normal & tangent to be orthonormal.
      MatUtil.normalize(tangent);
      cross(tangent, normal, binormal);
      MatUtil.normalize(binormal);
      cross(normal, binormal, tangent);
      MatUtil.normalize(tangent);
      alignFrame(spineFrames[spineSegmentCount - 1], tangent, normal);
  }

  /** builds texture coordinates for standard "net" texture mapping on cross-section ring.
      one value per cross section point, normalized by the total length of the cross section. */
  protected void computeCrossSectionTexU() {
      // u is the cumulative edge length divided by the total. The default square has sides of 2
      // and total 8, giving 0, .25, .5, .75, 1. A zero total leaves every u at 0.
      crossSectionTexU = new float[spinePointCount];

      float deltaX, deltaY, length = 0.f;
      crossSectionTexU[0] = 0.f;
      for (int idx = 0; idx < spinePointCount - 1; idx++) {
          deltaX = crossSectionPoints[2*idx+2] - crossSectionPoints[2*idx];
          deltaY = crossSectionPoints[2*idx+3] - crossSectionPoints[2*idx+1];
          length += (float) Math.sqrt(deltaX*deltaX + deltaY*deltaY);
          crossSectionTexU[idx+1] = length;
      }

      if (length > 0.) {
          for (int idx = 0; idx < spinePointCount; idx++) {
              crossSectionTexU[idx] = crossSectionTexU[idx]/length;
          }
      }
  }

  /** builds texture coordinates for standard "net" texture mapping on spine ring.
      one value per spine point, normalized by the total length of the spine. */
  protected void computeSpineTexV() {
      // Same scheme along the spine. The default spine of length 2 gives v = 0 and 1.
      spineTexV = new float[spineSegmentCount];

      float deltaX, deltaY, deltaZ, length;
      spineLength = 0.f;
      spineTexV[0] = 0.f;
      for (int idx = 0; idx < spineSegmentCount - 1; idx++) {
          deltaX = spinePoints[3*idx+3] - spinePoints[3*idx];
          deltaY = spinePoints[3*idx+4] - spinePoints[3*idx+1];
          deltaZ = spinePoints[3*idx+5] - spinePoints[3*idx+2];
          length = (float) Math.sqrt(deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ);
          spineLength += length;
          spineTexV[idx+1] = spineLength;
      }

      if (spineLength > 0.f) {
          for (int idx = 0; idx < spineSegmentCount; idx++) {
              spineTexV[idx] = spineTexV[idx]/spineLength;
          }
      }
  }

  /** computes texture coordinates shared by both caps in two-dimensional
      "Picture Frame" conventions.
      Compute the projected bounding box of the cross section and then assign values to u and v.*/
  protected void computeCapTexCoords() {
      // Maps the cross section's bounding box to 0..1, with v inverted. For the default square,
      // point (1,1) gets u = 1, v = 0.
      capTexCoords = new float[capPointCount*2];
      float minX, maxX, minY, maxY, adjX, adjY, u, v;
      minX = maxX = crossSectionPoints[0];
      minY = maxY = crossSectionPoints[1];
      for (int idx = 1; idx < capPointCount; idx++) { // by this point crossSectionPoints.length >= 6
          float currX = crossSectionPoints[idx*2];
          float currY = crossSectionPoints[idx*2+1];

          if (minX > currX)
              minX = currX;
          if (maxX < currX)
              maxX = currX;
          if (maxY < currY)
              maxY = currY;
          if (minY > currY)
              minY = currY;
      }

      adjX = maxX;
      adjY = maxY;

      // A flat extent is widened to 1 so the division below never divides by zero.
      if (maxX == minX) {
          // adjust width to be one if relevant points have same x coordinate.
          adjX = minX + 1.f; 
      }
      if (maxY == minY) {
          adjY = minY + 1.f;
      }

      float deltaX = adjX - minX;
      float deltaY = adjY - minY;

    int idx = 0;
      // note the inversion of the 2nd coordinate here
      for (int crossIdx = 0; crossIdx < capPointCount; crossIdx++) {
          u = (crossSectionPoints[2*crossIdx] - minX)/(deltaX);
          v = (float) ((1.0 - (crossSectionPoints[2*crossIdx+1] - minY)/deltaY));

          capTexCoords[idx++] = u;
          capTexCoords[idx++] = v;
      }
  }

  /** @return true if the current cross section is capable of generating caps, i.e., it is more complex than a line segment. */
  protected boolean isCappable() {
    // A cap needs at least 3 points. Three points whose first and last coincide only trace a line
    // out and back.
    if (crossSection.getValue() == null || crossSection.getValue().length < 6)
      return false;
    
    // check for some sanity
    if (crossSection.getValue().length % 2 != 0)
      return false;

    // if cross section is a degenerate line (endpoints coincide) can't cap...
    if (crossSection.getValue().length == 6 &&
        crossSection.getValue()[0] == crossSection.getValue()[4] &&
        crossSection.getValue()[1] == crossSection.getValue()[5])
      return false;

    return true;
  }
  
  /** Apply rotations to sweep frames defined by user 'orientation' set */
  protected void applyOrientations() {
    // first apply raw heading directions and compute basic IFS
    computeSpineFrames();
    // then apply additional user orientation.
    if (orientation.getValue() == null || orientation.getValue().length <= 3)
      return;

    // Fewer than four values cannot form an axis and angle, so frames stay as computed.
    float rotation[] = orientation.getValue();
    // case of just one rot specified
    if (orientation.getValue().length < spineSegmentCount*4)
    {
      // With fewer than four values per spine point, the same rotation goes into every frame.
      tmpRotation.setAxisAngle(rotation);
      for (int i = 0; i < spineSegmentCount; i++) {
        spineFrames[i].mult(spineFrames[i], tmpRotation);
      }
    } else {
      // case of rotation specified per input
      for (int i = 0; i < spineSegmentCount; i++) {
        // Frame i takes values 4i to 4i+3, so frame 2 uses rotation[8..11].
        System.arraycopy(rotation, 4*i, tmpAxisAngle, 0, 4);
        tmpRotation.setAxisAngle(tmpAxisAngle);
        spineFrames[i].mult(spineFrames[i], tmpRotation);
      }
    }
  }

  /** utility function to compute the difference vector between two spine points */
  protected void subtractSpinePoints(float points[], int idx1, int idx2, float diff[]) {
    idx1 *= 3;
    idx2 *= 3;
    diff[0] = points[idx1] - points[idx2];
    diff[1] = points[idx1+1] - points[idx2+1];
    diff[2] = points[idx1+2] - points[idx2+2];
  }

  /** builds custom vertices for the swept shape by performing a simple path sweep on the cross section 
      according to the spine and user settings. */
  protected void buildVertices() {

    // compute orientations of each frame along spine
    applyOrientations();


    // emitRing reads spineFrames, so applyOrientations has to run before this. coords is the array
    // allocateGeometry sized to 3 floats per point.
    Coordinate c = (Coordinate) coord.getValue();
    float coords[] = c.point.getValue();

    int idx = 0;
    // now go through and cache all locations of points
    if (hasSweep) {
      for (int spineIdx = 0; spineIdx < spineSegmentCount; spineIdx++) {
        // Vertex layout that buildTexCoords and buildIndices rely on: one ring of spinePointCount
        // points per spine point, ring after ring, then the begin cap points, then the end cap
        // points. The default shape has 5 x 2 = 10 sweep points, begin cap 10-13 and end cap
        // 14-17.
        idx = emitRing(spineIdx, coords, idx, spinePointCount);
      }
    
    }

    // if at least one end gets capped we know we have a non-degenerate cross section, and can generate coordinates for it easily
    if (hasBeginCap || hasEndCap) {
      // build begin cap first if needed
      if (hasBeginCap) {
        // Caps reuse the first and last ring positions but emit only capPointCount points, which
        // drops a repeated closing point.
        idx = emitRing(0, coords, idx, capPointCount);
      }

      if (hasEndCap) { // now the end cap
        idx = emitRing(spineSegmentCount-1, coords, idx, capPointCount);
      }
    }

    c.point.setValue(coords);
  }
  
  /** Be certain to rebuild your vertex data. */
  protected void rebuild()
  {
    // allocateGeometry and the build steps read these caches, so they are refreshed first. The
    // build order then matters: allocate, vertices, texture coordinates, indices.
    crossSectionPoints = crossSection.getValue();
    orientationValues = orientation.getValue();
    scaleValues = scale.getValue();
    spinePoints = spine.getValue();
    
    allocateGeometry();
    buildVertices();
    buildTexCoords();
    buildIndices();
  }

  protected void buildTexCoords() {
    if (! doTextureCoords.getValue())
      return;

    TextureCoordinate texCoords = (TextureCoordinate) texCoord.getValue();

    float[] texPoints = texCoords == null ? null : texCoords.point.getValue();
    
    int idx = 0;
    // texture coordinates for the sweep
    if (hasSweep) {
        computeCrossSectionTexU();
        computeSpineTexV();
        for (int spineIdx = 0; spineIdx < spineSegmentCount; spineIdx++) {
            for (int crossIdx = 0; crossIdx < spinePointCount; crossIdx++) {
                texPoints[idx++] = crossSectionTexU[crossIdx];
                texPoints[idx++] = spineTexV[spineIdx];
            }
        }
    }

    // now the caps if needed
    if (hasBeginCap || hasEndCap) {

      computeCapTexCoords();
      // build begin cap first if needed
      if (hasBeginCap) {
        for (int crossIdx = 0; crossIdx < capPointCount; crossIdx++) {
            texPoints[idx++] = capTexCoords[crossIdx*2];
            texPoints[idx++] = capTexCoords[crossIdx*2 + 1];
        }
      }

      if (hasEndCap) { // now the end cap
        for (int crossIdx = 0; crossIdx < capPointCount; crossIdx++) {
            texPoints[idx++] = capTexCoords[crossIdx*2];
            texPoints[idx++] = capTexCoords[crossIdx*2 + 1];
        }
      }
    }

    texCoords.point.setValue(texPoints);
  }

  /** allocate arrays for the coordinate data necessary for the swept surface generation based on user
      parameters. Sweep surface is given by full cross section around each point along the spine. Also includes
      caps at the startpoints, if activated by user. */
  protected void allocateGeometry() {
    hasBeginCap = beginCap.getValue() && isCappable();
    hasEndCap = endCap.getValue() && isCappable();

    if (hasBeginCap || hasEndCap) {
        // Exact float comparison. When the last cross section point equals the first, the cap
        // drops that duplicate: the default square has 5 points and a 4-point cap.
        crossSectionClosed = (crossSectionPoints[0] == crossSectionPoints[crossSectionPoints.length-2] && crossSectionPoints[1] == crossSectionPoints[crossSectionPoints.length-1]);
        capPointCount = crossSectionPoints.length/2;
        if (crossSectionClosed)
            capPointCount--;
    } else {
        capPointCount = 0;
    }

    hasSweep = hasValidInput();
    if (hasSweep) {
        spinePointCount = crossSectionPoints.length/2;
        spineSegmentCount = spinePoints.length/3;
    } else {
        // Caps without a sweep sit on the spine's points, the first and the last.
        spinePointCount = 0;
        spineSegmentCount = spinePoints.length/3;
    }

    // Default shape: 5 x 2 sweep points plus 4 + 4 cap points gives 18 points, which is 54 floats.
    int totalPointCount = spinePointCount*spineSegmentCount;
    if (hasBeginCap)
        totalPointCount += capPointCount;
    if (hasEndCap)
        totalPointCount += capPointCount;

    Coordinate c = (Coordinate) coord.getValue();
    if (c == null) {
      c = new Coordinate();
      c.setViewer(getViewer());
      coord.setValue(c);
    }
    
    float v[] = c.point.getValue();
    // The existing arrays are kept when their size already matches. Otherwise they are replaced
    // through the field.
    if (v == null || v.length != 3*totalPointCount) {
      v = new float[3*totalPointCount];
      c.point.setValue(v);
    }
  
    // 4 ints per triangle (3 indices plus a -1 terminator), two triangles for every pair of
    // neighboring points on neighboring cross section rings, plus caps

    int indexCount = (2 * (spinePointCount-1) * (spineSegmentCount-1)) * 4;

    // each cap needs its points plus a terminator.
    if (hasBeginCap)
        indexCount += capPointCount + 1;
    if (hasEndCap)
        indexCount += capPointCount + 1;

    // Default shape: 2 x 4 x 1 x 4 = 32 sweep entries, plus 5 for each cap, gives 42.
    int[] i = coordIndex.getValue();
    if (i == null || i.length != indexCount) {
      i = new int[indexCount];
      coordIndex.setValue(i);
    }
  
    float tc[] = null;
    int tcIdx[] = null;
    TextureCoordinate t = (TextureCoordinate) texCoord.getValue();
    if (doTextureCoords.getValue()) {
      if (t == null) {
        t = new TextureCoordinate();
        t.setViewer(getViewer());
        texCoord.setValue(t);
      }
     
      tc = c.point.getValue();
      if (tc == null || tc.length != 2*totalPointCount) {
          tc = new float[2*totalPointCount];
          t.point.setValue(tc);
      }
      
      tcIdx =  texCoordIndex.getValue();
      if (tcIdx == null || tcIdx.length != indexCount) {
        tcIdx = new int[indexCount];
        texCoordIndex.setValue(tcIdx);
      }
    } else {
      // With texture coordinates off, both texture fields are cleared, so no stale coordinates
      // stay attached.
      if (texCoord.getValue() != null)
        texCoord.setValue(null);
      if (texCoordIndex.getValue() != null)
        texCoordIndex.setValue(null);
    }
  }
  
  /** build array of indices into coordinate data for the triangles of the sweep and the cap faces, if any.
   */
  protected void buildIndices() {
    int idx = 0;
    int[] indexArray = coordIndex.getValue();
    // do mapping at positions along spine
    if (hasSweep) {
        for (int spineSegIdx = 0; spineSegIdx < spineSegmentCount - 1; spineSegIdx++) {
            // For ring s and cross point k: ptIdx2 is (s,k), ptIdx1 is (s,k+1), ptIdx4 is (s+1,k)
            // and ptIdx3 is (s+1,k+1). Each quad becomes two triangles ended by -1. With 5 points
            // per ring, the first quad gives 1,5,0 and 6,5,1.
            int ptIdx1 = spineSegIdx*spinePointCount + 1;
            int ptIdx2 = ptIdx1 - 1;
            int ptIdx3 = (spineSegIdx+1)*spinePointCount + 1;
            int ptIdx4 = ptIdx3 - 1;
            // Quads join cross points k and k+1 only, never the last point back to the first. A
            // closed cross section closes only because its last point repeats its first.
            for (int crossSectionIdx = 0; crossSectionIdx < spinePointCount - 1; crossSectionIdx++) {
                indexArray[idx++] = ptIdx1;
                indexArray[idx++] = ptIdx4;
                indexArray[idx++] = ptIdx2;
                indexArray[idx++] = -1;
                indexArray[idx++] = ptIdx3;
                indexArray[idx++] = ptIdx4;
                indexArray[idx++] = ptIdx1;
                indexArray[idx++] = -1;
                ptIdx2++;
                ptIdx4++;
                ptIdx1++;
                ptIdx3++;
          }
        }
    }

    // now build ring indices for the caps
    int ptIdx = spinePointCount * spineSegmentCount;

    if (hasBeginCap) {
        // The begin cap lists its points in reverse, so its face winds opposite to the end cap and
        // faces the other way. With capPointCount 4 and 10 sweep points this gives 13,12,11,10,-1;
        // ptIdx then ends at 9.
        ptIdx += capPointCount - 1;
        for (int capIdx = 0; capIdx < capPointCount; capIdx++) {
            indexArray[idx++] = ptIdx--;
      }
      indexArray[idx++] = -1;

      // Moves ptIdx from one before the begin cap to the first end cap point: 9 + 5 = 14.
      ptIdx += capPointCount + 1;
    }

    if (hasEndCap) {
      for (int capIdx = 0; capIdx < capPointCount; capIdx++) {
        indexArray[idx++] = ptIdx++;
      }
      indexArray[idx++] = -1;
    }

    coordIndex.setValue(indexArray);
    
    if (doTextureCoords.getValue()) {
        // the vertex indexing is reused for texCoord indexing.
        int[] texIndices = texCoordIndex.getValue();
        // Texture points are laid out in the same order as vertices, one per vertex, so the vertex
        // indices also serve as texture indices.
        System.arraycopy(indexArray, 0, texIndices, 0, indexArray.length);
        texCoordIndex.setValue(texIndices);
    }
  }
  float spineLength = 0.f;
  float[] tmpAxisAngleBuf = new float[4];
  float[] rotationAxis = new float[3];
  float rotationAngle;
  Quaternion tmpQuat = new Quaternion();
  int firstDistinctIndex;


  /**
   * Absolute tolerance used by every point and vector equality check here.
   */
  float epsilon = 0.0001f;
  protected void computeBounds(ShoutRenderer rc) 
  {
    // If nothing can be built, this returns before super.computeBounds and the flag stays set, so
    // the check repeats on every call.
    if (extrusionDirty)
    {
      // do a quickie check to see if we're empty (no begin or end cap and no valid crossSection/spine data)
      // Caps alone still need a spine point to stand on.
      if (beginCap.getValue() || endCap.getValue()) {
        if (!hasValidInput() && (!isCappable() || spine.getValue() == null || spine.getValue().length < 3))
          return;
      } else if (!hasValidInput())
        return;

      rebuild();
      extrusionDirty = false;  
    }

    // super's compute will do the right thing now
    super.computeBounds(rc);
  }
  
}
