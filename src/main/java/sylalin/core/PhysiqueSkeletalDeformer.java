/*
 * Deforms points by bones: each output point is a bone-local offset carried through the world
 * transform of its bone, or a weighted sum of such transforms over several bones. update finds
 * each bone's node path below rootBone and concatenates it into a 12-float matrix. It then writes
 * the transformed points into outPoint. The path search is redone only when onFieldChange marks
 * bonesDirty after rootBone or allBones change, while the matrices are recomputed on every call.
 */
package sylalin.core;

import sylalin.math.MatUtil;

public class PhysiqueSkeletalDeformer extends Node implements FieldObserver {

  public final NodeField rootBone = new NodeField(this, "rootBone", 0, null);

  public final NodeArrayField allBones = new NodeArrayField(this, "allBones", 0, null);

  public final IntArrayField numBones = new IntArrayField(this, "numBones", 0, null);

  public final FloatArrayField offset = new FloatArrayField(this, "offset", 13, null);

  public final FloatArrayField weight = new FloatArrayField(this, "weight", 26, null);

  public final IntArrayField whichBone = new IntArrayField(this, "whichBone", 0, null);

  public final FloatArrayField outPoint = new FloatArrayField(this, "outPoint", 13, null);

  protected float[] outputPoints;
  protected float[] tempMatrix;
  protected float[][] boneMatrices;
  protected Node[][] boneNodes;
  /**
   * Starts true so that the first update searches every bone's path.
   */
  protected boolean bonesDirty;

  public PhysiqueSkeletalDeformer() {
    tempMatrix = new float[12];
    bonesDirty = true;
    rootBone.setRecursivelySearchable(false);
    allBones.setRecursivelySearchable(false);
    rootBone.addFieldObserver(this, null);
    allBones.addFieldObserver(this, null);
  }

  public void onFieldChange(Field field, Object thing) {
    if (field == rootBone || field == allBones) {
      bonesDirty = true;
    }
  }

  public void update() {
    if (rootBone.getValue() == null ||
        allBones.getValue() == null ||
        offset.getValue() == null ||
        whichBone.getValue() == null) {
      return;
    }
    int ret = 0;
    // A missing required field or any bone not yet present makes update return without touching
    // outPoint.
    int numberOfBones = allBones.getLength();
    // Check if one of the bones isn't loaded yet
    for (int i = 0; i < numberOfBones; i++) {
      if (allBones.getValue()[i] == null) {
        return;
      }
    }
    int numberOfPoints = offset.getLength();
    // With flag 1 there is one bone per point: whichBone holds one index and offset one triple per
    // point. Setting both numBones and weight switches to flag 0, where numBones gives each
    // point's bone count, and whichBone, weight and the offset triples hold one entry per
    // influence.
    int flag = 1;
    if (numBones.getValue() != null && weight.getValue() != null) {
      flag = 0;
      // numberOfPoints counts floats, three per output point.
      numberOfPoints = numBones.getLength() * 3;
    }

    // Both arrays are reused while their lengths still match, so outPoint can be handed the same
    // array on successive calls.
    if (outputPoints == null ||
        outputPoints.length != numberOfPoints) {
      outputPoints = new float[numberOfPoints];
    }
    if (boneMatrices == null ||
        boneMatrices.length != numberOfBones) {
      boneMatrices = new float[numberOfBones][12];
    }
    if (bonesDirty) {
      boneNodes = new Node[numberOfBones][];
      Searcher searcher = new NodeSearcher();
      for (int i = 0; i < numberOfBones; i++) {
        searcher.setNode(allBones.getValue()[i]);
        boneNodes[i] = searcher.searchFirst(rootBone.getValue());
        if (boneNodes[i] != null && boneNodes[i].length > 0) {
          boneNodes[i][0] = null;
        }
      }
      bonesDirty = false;
    }
    for (int i = 0; i < numberOfBones; i++) {
      // Concatenating the path onto an identity gives the bone's full transform, with entries
      // 9..11 acting as the translation.
      MatUtil.setIdentity(boneMatrices[i]);
      MatUtil.concatenatePath(boneNodes[i], true, boneMatrices[i]);
    }
    int[] whichBones = whichBone.getValue();
    float[] offsets = offset.getValue();
    float x, y, z;
    if (flag != 0) {
      for (int i = 0, j = 0; i < whichBones.length; i++) {
        float[] row = boneMatrices[whichBones[i]];
        x = offsets[j++];
        y = offsets[j++];
        z = offsets[j++];
        // Row-vector transform: x, y and z times the 3x3 part stored by rows in entries 0..8, plus
        // the translation.
        outputPoints[ret++] = ((x * row[0] + y * row[3] + z * row[6]) + row[9]);
        outputPoints[ret++] = ((x * row[1] + y * row[4] + z * row[7]) + row[10]);
        outputPoints[ret++] = ((x * row[2] + y * row[5] + z * row[8]) + row[11]);
      }
    } else {
      int[] numBoneValues = numBones.getValue();
      float[] weightValues = weight.getValue();
      for (int i = 0, j = 0, k = 0, n = 0; i < numBoneValues.length; i++) {
        // A single-bone point takes the full transform and ignores its weight.
        if (numBoneValues[j] == 1) {
          float[] row = boneMatrices[whichBones[k++]];
          x = offsets[n++];
          y = offsets[n++];
          z = offsets[n++];
          outputPoints[ret++] = ((x * row[0] + y * row[3] + z * row[6]) + row[9]);
          outputPoints[ret++] = ((x * row[1] + y * row[4] + z * row[7]) + row[10]);
          outputPoints[ret++] = ((x * row[2] + y * row[5] + z * row[8]) + row[11]);
        } else {
          // For several bones, the transformed offsets are summed by weight: weights 0.25 and 0.75
          // on x positions 4 and 8 give 1 + 6 = 7. A count of zero leaves the point at the origin
          // and consumes no entries.
          outputPoints[ret] = 0.0f;
          outputPoints[ret + 1] = 0.0f;
          outputPoints[ret + 2] = 0.0f;
          for (int m = 0; m < numBoneValues[j]; m++) {
            float[] row = boneMatrices[whichBones[k]];
            x = offsets[n++];
            y = offsets[n++];
            z = offsets[n++];
            outputPoints[ret] += ((x * row[0] + y * row[3] + z * row[6]) + row[9]) * weightValues[k];
            outputPoints[ret + 1] += ((x * row[1] + y * row[4] + z * row[7]) + row[10]) * weightValues[k];
            outputPoints[ret + 2] += ((x * row[2] + y * row[5] + z * row[8]) + row[11]) * weightValues[k];
            k++;
          }
          ret += 3;
        }
        j++;
      }
    }
    outPoint.setValue(outputPoints);
  }

  public void update(ShoutRenderer ctx) {
    update();
  }

  public void finalize()
      throws Throwable {
    // Detaches the observers registered in the constructor.
    rootBone.removeFieldObserver(this);
    allBones.removeFieldObserver(this);
    super.finalize();
  }
}
