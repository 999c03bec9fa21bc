/*
 * Prepares triangle meshes for an S3DRenderDevice. It carries face and corner normals through the
 * camera matrix, flags faces by the sign of a normal-to-vertex dot product, lights faces or
 * corners with the context's directional lights, and clips triangles against a near plane and four
 * side planes. Data moves through the TriangleArray's parallel arrays: transformVertices writes
 * texCoordsA and transformNormals writes texCoordsB, computeBackFlags reads texCoordsA to fill
 * visible, and the lighting methods read all three to write lit colors into tangentsA or
 * tangentsB. renderMesh and renderMeshSubset then clip with recursive clipTriangle calls, which
 * append vertices and triangles to the same arrays and queue face indices for projectFaceVertices
 * and drawIndexed. Instance fields act as scratch and as shared clipping state, so calls on one
 * instance must not overlap.
 */
package sylalin.core;

import java.util.Vector;

import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.awt.StateSnapshot;
import sylalin.math.MatUtil;

/**
 * Keeps all working state in instance fields: the lighting methods share the material and
 * accumulator fields, and a clipping pass shares the cached array references, running counts and
 * current-triangle fields below. context, inherited from MeshRenderer, supplies the camera matrix,
 * the light list and the view-plane sines and cosines used by the clipping code.
 */
abstract class S3DNR_Mesh extends MeshRenderer {
   /**
    * White RGB triple with every channel at 1.0.
    */
   static final float[] unitColor = new float[]{1.0F, 1.0F, 1.0F};
   /**
    * Device that reports the near and far plane values and performs point transforms, face vertex
    * projection and indexed drawing; assigned in setContext from the renderer's device.
    */
   S3DRenderDevice renderDevice;
   /**
    * Near-plane value read from the device at the start of each clipping pass; a corner's
    * near-plane distance is frameTime minus its z, and the corner is outside when that distance is
    * below 1.0E-5.
    */
   private float frameTime;
   /**
    * Far-plane value read alongside frameTime; prepareTriangle drops a triangle before any
    * clipping when all three of its corner z values are below it.
    */
   private float frameStamp;
   /**
    * Geometry being clipped; every array grown during clipping is stored back into it, so the
    * device later reads the enlarged arrays from this same object.
    */
   private TriangleArray meshBuffer;
   /**
    * Cached geometry.vertices with four floats per vertex and z at offset 2; clipping appends
    * interpolated cut vertices starting at usedVertices.
    */
   private float[] screenCoords;
   /**
    * Cached geometry.indices with three vertex indices per face, so corner c of face f sits at
    * slot 3*f + c, the same slot number that indexes every per-corner array below.
    */
   private int[] triangleIndices;
   /**
    * Cached geometry.normals, three floats per face; the lighting methods read it as per-face
    * material color, and clipping copies the clipped face's entry to each triangle cut from it.
    */
   private float[] sourceColors;
   /**
    * Cached geometry.scratch, three floats per corner slot; lighting reads it as per-corner
    * material color and clipping interpolates it along cut edges. When it is non-null it takes
    * precedence, and sourceColors is then neither grown nor copied.
    */
   private float[] colorsOut;
   /**
    * Cached geometry.tangentsA, where the lighting methods write one lit color per face; clipping
    * handles it per face like sourceColors, and only when normalsOut is null.
    */
   private float[] sourceNormals;
   /**
    * Cached geometry.tangentsB, where the lighting methods write one lit color per corner;
    * interpolated per corner during clipping and preferred over sourceNormals whenever it is
    * non-null.
    */
   private float[] normalsOut;
   /**
    * Cached geometry.tangents with two floats per corner slot, interpolated with lerpVec2 along
    * cut edges.
    */
   private float[] uvCoords;
   /**
    * Cached geometry.texCoordsA, one normal per face as written by transformVertices; each
    * triangle cut from a face copies that face's normal unchanged.
    */
   private float[] normalsBuffer;
   /**
    * Cached geometry.texCoordsB, one normal per corner as written by transformNormals;
    * interpolated per corner like the per-corner colors.
    */
   private float[] uvBuffer;
   /**
    * Cached geometry.visible, one flag per face from computeBackFlags; every triangle cut from a
    * face inherits the face's flag.
    */
   private boolean[] faceVisible;
   /**
    * Cached geometry.selected, one flag per vertex; each appended cut vertex starts with false.
    */
   private boolean[] vertexFlags;
   /**
    * Queue of face indices that survived every plane, filled from index 0 each pass and passed
    * with selectedCount to the device; the array is kept across calls and only replaced when too
    * small.
    */
   private int[] selectedIndices = new int[0];
   private int selectedCount = 0;
   /**
    * One tenth of the number of faces processed, at least 1; it is the step by which
    * selectedIndices grows when full and the multiplier for the three reserves.
    */
   private int growStep = 1;
   /**
    * Headroom added when clipping grows an array: 32, 64 and 96 per growStep for face, vertex and
    * corner-slot arrays. With growStep 1 these equal the face, vertex and slot bounds clipTriangle
    * computes at the near plane (32, 64, 96), so a grown array always covers the size it was grown
    * for.
    */
   private int reserveSmall = 32;
   private int reserveMedium = 64;
   private int reserveLarge = 96;
   /**
    * Running vertex, face and corner-slot counts during clipping, seeded from geometry.count,
    * triangleCount and stride; new items are appended at these positions while the geometry's own
    * counts stay unchanged.
    */
   private int usedVertices = 0;
   private int triangleCount = 0;
   private int indexCount = 0;
   /**
    * True when the render flags carry bit 256 or bit 512; only then are edge masks read and
    * rebuilt for cut triangles.
    */
   private boolean hasEdgeFlags = false;
   /**
    * Per-face edge masks from geometry.edgeMasks; bit k (the value bitMasks[k]) goes with the edge
    * from corner k to corner (k+1) mod 3, as the mask rebuilding in clipTriangle shows.
    */
   private int[] edgeFlags;
   /**
    * For each corner of the current triangle, whether it lies outside the plane being tested;
    * recomputed for every plane.
    */
   private final boolean[] outsideFlags = new boolean[3];
   /**
    * Slot of corner 0 of the triangle being clipped (3 times its face index); per-corner data of
    * its three corners sit at currentBase, currentBase+1 and currentBase+2.
    */
   private int currentBase = 0;
   /**
    * Float offsets into screenCoords of the current triangle's three vertices, each vertex index
    * times four, so z of corner c is at vertexOffsets[c] + 2.
    */
   private final int[] vertexOffsets = new int[3];
   /**
    * Signed distance of each corner to the current plane; computeIntersectionT turns two of them
    * into an edge parameter, and a NaN stops clipping of the triangle.
    */
   private final float[] planeDistances = new float[3];
   /**
    * Edge bits of the clipped face reordered as outside or inside corner, next, prev, before they
    * are packed into the masks of the new triangles.
    */
   private final boolean[] bitFlags = new boolean[3];
   private final int[] bitMasks = new int[]{1, 2, 4};
   /**
    * The planes clipTriangle and computeIntersectionT take in turn; MAX_SPLIT_DEPTH is the depth
    * at which a triangle is queued.
    */
   private static final int PLANE_NEAR = 1;
   private static final int PLANE_X_POS = 2;
   private static final int PLANE_Y_POS = 3;
   private static final int PLANE_X_NEG = 4;
   private static final int PLANE_Y_NEG = 5;
   private static final int MAX_SPLIT_DEPTH = 6;
   /**
    * Scratch holding the inverted camera matrix in twelve floats; normalTransform receives its
    * transposed 3x3 part. Both are shared by transformVertices and transformNormals.
    */
   private final float[] transformBuffer = new float[12];
   private final float[] normalTransform = new float[9];
   /**
    * Output of the gather methods: face indices in visibleIndices[0..visibleCount); the array is
    * replaced only when too small, so entries past visibleCount are left from earlier calls.
    */
   int[] visibleIndices = new int[0];
   int visibleCount = 0;
   /**
    * Material color the current lighting loop multiplies into each light: baseColor, a per-face
    * entry or a per-corner entry, depending on the color mode chosen.
    */
   private float materialR;
   private float materialG;
   private float materialB;
   /**
    * Running sum of light contributions for one face or corner, clamped to [0, 1] before it is
    * stored.
    */
   private float accumR;
   private float accumG;
   private float accumB;
   /**
    * Per-corner material colors of one face in the per-corner-color branches, read once so the
    * shared face normal can light all three corners per light.
    */
   private final float[] vertexRed = new float[3];
   private final float[] vertexGreen = new float[3];
   private final float[] vertexBlue = new float[3];
   /**
    * Per-corner lit sums matching vertexRed, vertexGreen and vertexBlue; reset to zero for every
    * face.
    */
   private final float[] litRed = new float[3];
   private final float[] litGreen = new float[3];
   private final float[] litBlue = new float[3];

   /**
    * Computes clamped Lambert colors for every face from the context's lights and returns true
    * when it wrote per-corner colors into tangentsB (three floats per corner) or false when it
    * wrote per-face colors into tangentsA and cleared tangentsB. With mesh.facesDirty set,
    * per-corner normals come from texCoordsB; otherwise face normals from texCoordsA are used. A
    * face whose visible flag is set is lit with its normals negated.
    */
   final boolean lightVertices(Mesh mesh, boolean useMaterial, float[] baseColor) {
      TriangleArray geometry = (TriangleArray)mesh.geometryData;
      int faceCount = geometry.triangleCount;
      int cornerCount = geometry.stride;
      Vector lights = this.context.renderedObjects;
      boolean[] flipped = geometry.visible;
      float[] faceColors = geometry.normals;
      float[] cornerColors = geometry.scratch;
      // When useMaterial is true exactly one mode applies: per-corner colors from scratch when
      // adjacencyDirty is set and scratch exists, else per-face colors from normals when
      // normalsDirty is set and they exist, else baseColor for every face. With useMaterial false
      // all three are false and light colors are summed unscaled.
      boolean perCornerColor = useMaterial && mesh.adjacencyDirty && cornerColors != null;
      boolean perFaceColor = !perCornerColor && useMaterial && mesh.normalsDirty && faceColors != null;
      boolean constantColor = !perCornerColor && !perFaceColor && useMaterial;
      if (mesh.facesDirty) {
         // one normal and one lit color per triangle corner
         float[] normals = geometry.texCoordsB;
         int normalIndex = 0;
         int faceColorIndex = 0;
         int cornerColorIndex = 0;
         float[] colors = geometry.tangentsB;
         int colorIndex = 0;
         // The output array is reallocated only when missing or too short; a longer existing array
         // is reused, so entries beyond the written range keep their previous values.
         if (colors == null || colors.length < 3 * cornerCount) {
            colors = geometry.tangentsB = new float[3 * cornerCount];
         }

         // In constant mode the material never changes, so it is loaded once before the loop
         // instead of per face or per corner.
         if (constantColor) {
            this.materialR = baseColor[0];
            this.materialG = baseColor[1];
            this.materialB = baseColor[2];
         }

         for (int face = 0; face < faceCount; ++face) {
            boolean flip = flipped[face];
            if (perFaceColor) {
               this.materialR = faceColors[faceColorIndex++];
               this.materialG = faceColors[faceColorIndex++];
               this.materialB = faceColors[faceColorIndex++];
            }

            int corner = 0;

            do {
               this.accumB = 0.0F;
               this.accumG = 0.0F;
               this.accumR = 0.0F;
               if (perCornerColor) {
                  this.materialR = cornerColors[cornerColorIndex++];
                  this.materialG = cornerColors[cornerColorIndex++];
                  this.materialB = cornerColors[cornerColorIndex++];
               }

               float nx;
               float ny;
               float nz;
               if (flip) {
                  nx = -normals[normalIndex++];
                  ny = -normals[normalIndex++];
                  nz = -normals[normalIndex++];
               } else {
                  nx = normals[normalIndex++];
                  ny = normals[normalIndex++];
                  nz = normals[normalIndex++];
               }

               // Walks the light list from its last element to its first, casting each to
               // DirectionalLight. A light counts only when on with positive intensity, and the
               // intensity does not scale the result: each counted light adds lightColor times the
               // dot product of the normal with lightDirection.
               int lightIndex = lights.size();

               while (--lightIndex >= 0) {
                  DirectionalLight light = (DirectionalLight)lights.elementAt(lightIndex);
                  if (light.on.value && light.intensity.value > 0.0F) {
                     float lambert = nx * light.lightDirection[0] + ny * light.lightDirection[1] + nz * light.lightDirection[2];
                     // A zero or negative dot product adds nothing, so a corner facing away from
                     // every light ends black. Example: normal (0,0,1), lightDirection (0,0.6,0.8)
                     // and lightColor (1,1,1) give lambert 0.8; with material (0.5,1,1) the corner
                     // gains (0.4,0.8,0.8).
                     if (lambert > 0.0F) {
                        float[] lightColor = light.lightColor;
                        float red = lightColor[0] * lambert;
                        float green = lightColor[1] * lambert;
                        float blue = lightColor[2] * lambert;
                        if (useMaterial) {
                           this.accumR += this.materialR * red;
                           this.accumG += this.materialG * green;
                           this.accumB += this.materialB * blue;
                        } else {
                           this.accumR += red;
                           this.accumG += green;
                           this.accumB += blue;
                        }
                     }
                  }
               }

               // Sums above 1 are clamped, so two lights each adding 0.7 to red give 1.0 rather
               // than 1.4. The lower bound only takes effect for negative light or material
               // colors, since every added term is otherwise non-negative.
               if (this.accumR > 1.0F) {
                  this.accumR = 1.0F;
               } else if (this.accumR < 0.0F) {
                  this.accumR = 0.0F;
               }

               if (this.accumG > 1.0F) {
                  this.accumG = 1.0F;
               } else if (this.accumG < 0.0F) {
                  this.accumG = 0.0F;
               }

               if (this.accumB > 1.0F) {
                  this.accumB = 1.0F;
               } else if (this.accumB < 0.0F) {
                  this.accumB = 0.0F;
               }

               colors[colorIndex++] = this.accumR;
               colors[colorIndex++] = this.accumG;
               colors[colorIndex++] = this.accumB;
            } while (++corner < 3);
         }

         return true;
      } else if (perCornerColor) {
         // one normal per face, lit with a separate color for each corner
         float[] normals = geometry.texCoordsA;
         int normalIndex = 0;
         int cornerColorIndex = 0;
         float[] colors = geometry.tangentsB;
         int colorIndex = 0;
         if (colors == null || colors.length < 3 * cornerCount) {
            colors = geometry.tangentsB = new float[3 * cornerCount];
         }

         for (int face = 0; face < faceCount; ++face) {
            float nx;
            float ny;
            float nz;
            if (flipped[face]) {
               nx = -normals[normalIndex++];
               ny = -normals[normalIndex++];
               nz = -normals[normalIndex++];
            } else {
               nx = normals[normalIndex++];
               ny = normals[normalIndex++];
               nz = normals[normalIndex++];
            }

            int corner = 0;

            do {
               this.litBlue[corner] = 0.0F;
               this.litGreen[corner] = 0.0F;
               this.litRed[corner] = 0.0F;
               // Nine floats per face are read from scratch, three per corner in corner order, so
               // cornerColorIndex advances in step with the faces.
               this.vertexRed[corner] = cornerColors[cornerColorIndex++];
               this.vertexGreen[corner] = cornerColors[cornerColorIndex++];
               this.vertexBlue[corner] = cornerColors[cornerColorIndex++];
            } while (++corner < 3);

            // The three corners share one face normal, so each light's lambert factor is computed
            // once per face and applied to every corner's own material color.
            int lightIndex = lights.size();

            while (--lightIndex >= 0) {
               DirectionalLight light = (DirectionalLight)lights.elementAt(lightIndex);
               if (light.on.value && light.intensity.value > 0.0F) {
                  float lambert = nx * light.lightDirection[0] + ny * light.lightDirection[1] + nz * light.lightDirection[2];
                  if (lambert > 0.0F) {
                     float[] lightColor = light.lightColor;
                     float red = lightColor[0] * lambert;
                     float green = lightColor[1] * lambert;
                     float blue = lightColor[2] * lambert;
                     int litCorner = 0;

                     do {
                        this.litRed[litCorner] += this.vertexRed[litCorner] * red;
                        this.litGreen[litCorner] += this.vertexGreen[litCorner] * green;
                        this.litBlue[litCorner] += this.vertexBlue[litCorner] * blue;
                     } while (++litCorner < 3);
                  }
               }
            }

            int outCorner = 0;

            do {
               this.accumR = this.litRed[outCorner];
               this.accumG = this.litGreen[outCorner];
               this.accumB = this.litBlue[outCorner];
               if (this.accumR > 1.0F) {
                  this.accumR = 1.0F;
               } else if (this.accumR < 0.0F) {
                  this.accumR = 0.0F;
               }

               if (this.accumG > 1.0F) {
                  this.accumG = 1.0F;
               } else if (this.accumG < 0.0F) {
                  this.accumG = 0.0F;
               }

               if (this.accumB > 1.0F) {
                  this.accumB = 1.0F;
               } else if (this.accumB < 0.0F) {
                  this.accumB = 0.0F;
               }

               colors[colorIndex++] = this.accumR;
               colors[colorIndex++] = this.accumG;
               colors[colorIndex++] = this.accumB;
            } while (++outCorner < 3);
         }

         return true;
      } else {
         // one normal and one lit color per face
         float[] normals = geometry.texCoordsA;
         int normalIndex = 0;
         int faceColorIndex = 0;
         float[] colors = geometry.tangentsA;
         int colorIndex = 0;
         // The per-face output holds three floats per face and is sized by stride, the same length
         // transformVertices gives texCoordsA.
         if (colors == null || colors.length < cornerCount) {
            colors = geometry.tangentsA = new float[cornerCount];
         }

         // Clearing tangentsB makes clipping, which uses tangentsB whenever it is non-null, fall
         // back to the per-face colors written into tangentsA here.
         geometry.tangentsB = null;
         if (constantColor) {
            this.materialR = baseColor[0];
            this.materialG = baseColor[1];
            this.materialB = baseColor[2];
         }

         for (int face = 0; face < faceCount; ++face) {
            float nx;
            float ny;
            float nz;
            if (flipped[face]) {
               nx = -normals[normalIndex++];
               ny = -normals[normalIndex++];
               nz = -normals[normalIndex++];
            } else {
               nx = normals[normalIndex++];
               ny = normals[normalIndex++];
               nz = normals[normalIndex++];
            }

            this.accumB = 0.0F;
            this.accumG = 0.0F;
            this.accumR = 0.0F;
            if (perFaceColor) {
               this.materialR = faceColors[faceColorIndex++];
               this.materialG = faceColors[faceColorIndex++];
               this.materialB = faceColors[faceColorIndex++];
            }

            int lightIndex = lights.size();

            while (--lightIndex >= 0) {
               DirectionalLight light = (DirectionalLight)lights.elementAt(lightIndex);
               if (light.on.value && light.intensity.value > 0.0F) {
                  float lambert = nx * light.lightDirection[0] + ny * light.lightDirection[1] + nz * light.lightDirection[2];
                  if (lambert > 0.0F) {
                     float[] lightColor = light.lightColor;
                     float red = lightColor[0] * lambert;
                     float green = lightColor[1] * lambert;
                     float blue = lightColor[2] * lambert;
                     if (useMaterial) {
                        this.accumR += this.materialR * red;
                        this.accumG += this.materialG * green;
                        this.accumB += this.materialB * blue;
                     } else {
                        this.accumR += red;
                        this.accumG += green;
                        this.accumB += blue;
                     }
                  }
               }
            }

            if (this.accumR > 1.0F) {
               this.accumR = 1.0F;
            } else if (this.accumR < 0.0F) {
               this.accumR = 0.0F;
            }

            if (this.accumG > 1.0F) {
               this.accumG = 1.0F;
            } else if (this.accumG < 0.0F) {
               this.accumG = 0.0F;
            }

            if (this.accumB > 1.0F) {
               this.accumB = 1.0F;
            } else if (this.accumB < 0.0F) {
               this.accumB = 0.0F;
            }

            colors[colorIndex++] = this.accumR;
            colors[colorIndex++] = this.accumG;
            colors[colorIndex++] = this.accumB;
         }

         return false;
      }
   }

   /**
    * Same lighting as lightVertices but over the face indices in faces[0..count), and when
    * processAll is false only faces whose visible flag is set are relit. Each face's entries are
    * addressed from its index, so the list may be in any order. A newly allocated output array
    * starts zeroed, so faces not processed read as black. Returns true for per-corner output in
    * tangentsB and false for per-face output in tangentsA.
    */
   final boolean lightVertexSubset(Mesh mesh, int[] faces, int count, boolean processAll, boolean useMaterial, float[] baseColor) {
      TriangleArray geometry = (TriangleArray)mesh.geometryData;
      int cornerCount = geometry.stride;
      Vector lights = this.context.renderedObjects;
      boolean[] flipped = geometry.visible;
      float[] faceColors = geometry.normals;
      float[] cornerColors = geometry.scratch;
      boolean perCornerColor = useMaterial && mesh.adjacencyDirty && cornerColors != null;
      boolean perFaceColor = !perCornerColor && useMaterial && mesh.normalsDirty && faceColors != null;
      boolean constantColor = !perCornerColor && !perFaceColor && useMaterial;
      if (mesh.facesDirty) {
         float[] normals = geometry.texCoordsB;
         float[] colors = geometry.tangentsB;
         if (colors == null || colors.length < 3 * cornerCount) {
            colors = geometry.tangentsB = new float[3 * cornerCount];
         }

         if (constantColor) {
            this.materialR = baseColor[0];
            this.materialG = baseColor[1];
            this.materialB = baseColor[2];
         }

         for (int n = 0; n < count; ++n) {
            int face = faces[n];
            boolean flip = flipped[face];
            if (processAll || flip) {
               if (perFaceColor) {
                  int faceColorIndex = face * 3;
                  this.materialR = faceColors[faceColorIndex++];
                  this.materialG = faceColors[faceColorIndex++];
                  this.materialB = faceColors[faceColorIndex];
               }

               // Per-corner data sit nine floats per face and per-face data three. For face 4,
               // base is 36: corners read normals and corner colors at 36, 39 and 42 and write
               // colors there, while the face color is read from 12.
               int base = face * 9;
               int cornerColorIndex = base;
               int colorIndex = base;
               int normalIndex = base;
               int corner = 0;

               do {
                  this.accumB = 0.0F;
                  this.accumG = 0.0F;
                  this.accumR = 0.0F;
                  if (perCornerColor) {
                     this.materialR = cornerColors[cornerColorIndex++];
                     this.materialG = cornerColors[cornerColorIndex++];
                     this.materialB = cornerColors[cornerColorIndex++];
                  }

                  float nx;
                  float ny;
                  float nz;
                  if (flip) {
                     nx = -normals[normalIndex++];
                     ny = -normals[normalIndex++];
                     nz = -normals[normalIndex++];
                  } else {
                     nx = normals[normalIndex++];
                     ny = normals[normalIndex++];
                     nz = normals[normalIndex++];
                  }

                  int lightIndex = lights.size();

                  while (--lightIndex >= 0) {
                     DirectionalLight light = (DirectionalLight)lights.elementAt(lightIndex);
                     if (light.on.value && light.intensity.value > 0.0F) {
                        float lambert = nx * light.lightDirection[0] + ny * light.lightDirection[1] + nz * light.lightDirection[2];
                        if (lambert > 0.0F) {
                           float[] lightColor = light.lightColor;
                           float red = lightColor[0] * lambert;
                           float green = lightColor[1] * lambert;
                           float blue = lightColor[2] * lambert;
                           if (useMaterial) {
                              this.accumR += this.materialR * red;
                              this.accumG += this.materialG * green;
                              this.accumB += this.materialB * blue;
                           } else {
                              this.accumR += red;
                              this.accumG += green;
                              this.accumB += blue;
                           }
                        }
                     }
                  }

                  if (this.accumR > 1.0F) {
                     this.accumR = 1.0F;
                  } else if (this.accumR < 0.0F) {
                     this.accumR = 0.0F;
                  }

                  if (this.accumG > 1.0F) {
                     this.accumG = 1.0F;
                  } else if (this.accumG < 0.0F) {
                     this.accumG = 0.0F;
                  }

                  if (this.accumB > 1.0F) {
                     this.accumB = 1.0F;
                  } else if (this.accumB < 0.0F) {
                     this.accumB = 0.0F;
                  }

                  colors[colorIndex++] = this.accumR;
                  colors[colorIndex++] = this.accumG;
                  colors[colorIndex++] = this.accumB;
               } while (++corner < 3);
            }
         }

         return true;
      } else if (perCornerColor) {
         float[] normals = geometry.texCoordsA;
         float[] colors = geometry.tangentsB;
         if (colors == null || colors.length < 3 * cornerCount) {
            colors = geometry.tangentsB = new float[3 * cornerCount];
         }

         for (int n = 0; n < count; ++n) {
            int face = faces[n];
            boolean flip = flipped[face];
            if (processAll || flip) {
               // The face normal is at face*3 but corner colors and outputs are at face*9; for
               // face 2 that is 6 and 18.
               int normalIndex = face * 3;
               int cornerColorIndex = face * 9;
               int colorIndex = cornerColorIndex;
               float nx;
               float ny;
               float nz;
               if (flip) {
                  nx = -normals[normalIndex++];
                  ny = -normals[normalIndex++];
                  nz = -normals[normalIndex];
               } else {
                  nx = normals[normalIndex++];
                  ny = normals[normalIndex++];
                  nz = normals[normalIndex];
               }

               int corner = 0;

               do {
                  this.litBlue[corner] = 0.0F;
                  this.litGreen[corner] = 0.0F;
                  this.litRed[corner] = 0.0F;
                  this.vertexRed[corner] = cornerColors[cornerColorIndex++];
                  this.vertexGreen[corner] = cornerColors[cornerColorIndex++];
                  this.vertexBlue[corner] = cornerColors[cornerColorIndex++];
               } while (++corner < 3);

               int lightIndex = lights.size();

               while (--lightIndex >= 0) {
                  DirectionalLight light = (DirectionalLight)lights.elementAt(lightIndex);
                  if (light.on.value && light.intensity.value > 0.0F) {
                     float lambert = nx * light.lightDirection[0] + ny * light.lightDirection[1] + nz * light.lightDirection[2];
                     if (lambert > 0.0F) {
                        float[] lightColor = light.lightColor;
                        float red = lightColor[0] * lambert;
                        float green = lightColor[1] * lambert;
                        float blue = lightColor[2] * lambert;
                        int litCorner = 0;

                        do {
                           this.litRed[litCorner] += this.vertexRed[litCorner] * red;
                           this.litGreen[litCorner] += this.vertexGreen[litCorner] * green;
                           this.litBlue[litCorner] += this.vertexBlue[litCorner] * blue;
                        } while (++litCorner < 3);
                     }
                  }
               }

               int outCorner = 0;

               do {
                  this.accumR = this.litRed[outCorner];
                  this.accumG = this.litGreen[outCorner];
                  this.accumB = this.litBlue[outCorner];
                  if (this.accumR > 1.0F) {
                     this.accumR = 1.0F;
                  } else if (this.accumR < 0.0F) {
                     this.accumR = 0.0F;
                  }

                  if (this.accumG > 1.0F) {
                     this.accumG = 1.0F;
                  } else if (this.accumG < 0.0F) {
                     this.accumG = 0.0F;
                  }

                  if (this.accumB > 1.0F) {
                     this.accumB = 1.0F;
                  } else if (this.accumB < 0.0F) {
                     this.accumB = 0.0F;
                  }

                  colors[colorIndex++] = this.accumR;
                  colors[colorIndex++] = this.accumG;
                  colors[colorIndex++] = this.accumB;
               } while (++outCorner < 3);
            }
         }

         return true;
      } else {
         float[] normals = geometry.texCoordsA;
         float[] colors = geometry.tangentsA;
         if (colors == null || colors.length < cornerCount) {
            colors = geometry.tangentsA = new float[cornerCount];
         }

         geometry.tangentsB = null;
         if (constantColor) {
            this.materialR = baseColor[0];
            this.materialG = baseColor[1];
            this.materialB = baseColor[2];
         }

         for (int n = 0; n < count; ++n) {
            int face = faces[n];
            boolean flip = flipped[face];
            if (processAll || flip) {
               // All per-face arrays use three floats per face, so a single base serves the
               // normal, the face color and the output color.
               int base = face * 3;
               int faceColorIndex = base;
               int colorIndex = base;
               int normalIndex = base;
               float nx;
               float ny;
               float nz;
               if (flip) {
                  nx = -normals[normalIndex++];
                  ny = -normals[normalIndex++];
                  nz = -normals[normalIndex];
               } else {
                  nx = normals[normalIndex++];
                  ny = normals[normalIndex++];
                  nz = normals[normalIndex];
               }

               this.accumB = 0.0F;
               this.accumG = 0.0F;
               this.accumR = 0.0F;
               if (perFaceColor) {
                  this.materialR = faceColors[faceColorIndex++];
                  this.materialG = faceColors[faceColorIndex++];
                  this.materialB = faceColors[faceColorIndex];
               }

               int lightIndex = lights.size();

               while (--lightIndex >= 0) {
                  DirectionalLight light = (DirectionalLight)lights.elementAt(lightIndex);
                  if (light.on.value && light.intensity.value > 0.0F) {
                     float lambert = nx * light.lightDirection[0] + ny * light.lightDirection[1] + nz * light.lightDirection[2];
                     if (lambert > 0.0F) {
                        float[] lightColor = light.lightColor;
                        float red = lightColor[0] * lambert;
                        float green = lightColor[1] * lambert;
                        float blue = lightColor[2] * lambert;
                        if (useMaterial) {
                           this.accumR += this.materialR * red;
                           this.accumG += this.materialG * green;
                           this.accumB += this.materialB * blue;
                        } else {
                           this.accumR += red;
                           this.accumG += green;
                           this.accumB += blue;
                        }
                     }
                  }
               }

               if (this.accumR > 1.0F) {
                  this.accumR = 1.0F;
               } else if (this.accumR < 0.0F) {
                  this.accumR = 0.0F;
               }

               if (this.accumG > 1.0F) {
                  this.accumG = 1.0F;
               } else if (this.accumG < 0.0F) {
                  this.accumG = 0.0F;
               }

               if (this.accumB > 1.0F) {
                  this.accumB = 1.0F;
               } else if (this.accumB < 0.0F) {
                  this.accumB = 0.0F;
               }

               colors[colorIndex++] = this.accumR;
               colors[colorIndex++] = this.accumG;
               colors[colorIndex] = this.accumB;
            }
         }

         return false;
      }
   }

   /**
    * Scales the three floats at offset to unit length in place and returns the length they had
    * before. A squared length of exactly 1 returns at once without touching the vector. A squared
    * length of zero or NaN multiplies by 0, leaving zeros as zeros and NaN as NaN, and returns 0.
    * Example: (3,0,4) has squared length 25, becomes (0.6,0,0.8), and 5 is returned.
    */
   private final float normalizeVector(float[] vector, int offset) {
      int index = offset;
      // Java evaluates vector[index] before vector[index++] in each product, so each product
      // squares one component and index steps through x, y and z.
      float lengthSquared = vector[index] * vector[index++] + vector[index] * vector[index++] + vector[index] * vector[index];
      if (lengthSquared == 1.0F) {
         return 1.0F;
      } else {
         float length;
         float inverse;
         if (lengthSquared > 0.0F) {
            length = (float)Math.sqrt((double)lengthSquared);
            inverse = 1.0F / length;
         } else {
            length = 0.0F;
            inverse = 0.0F;
         }

         vector[offset++] *= inverse;
         vector[offset++] *= inverse;
         vector[offset] *= inverse;
         return length;
      }
   }

   /**
    * Transforms geometry.count points from geometry.values by the camera matrix into
    * geometry.vertices through the device, four output floats per point; a count below 1 does
    * nothing, and the output array grows only when shorter than four times the count.
    */
   protected final void drawPoints(TriangleArray geometry) {
      int pointCount = geometry.count;
      if (pointCount >= 1) {
         if (geometry.vertices == null || geometry.vertices.length < pointCount << 2) {
            geometry.vertices = new float[pointCount << 2];
         }

         this.renderDevice.transformPoints(this.context.getCameraMatrix(), geometry.values, geometry.vertices, pointCount);
      }
   }

   /**
    * Carries one normal per face from geometry.weights into texCoordsA, which computeBackFlags and
    * the lighting methods read as face normals. Output component i is x*m[i] + y*m[i+3] + z*m[i+6]
    * over nine matrix entries. Does nothing when triangleCount or stride is 0.
    */
   protected final void transformVertices(TriangleArray geometry) {
      int faceCount = geometry.triangleCount;
      int cornerCount = geometry.stride;
      if (faceCount != 0 && cornerCount != 0) {
         float[] matrix = this.context.getCameraMatrix();
         // When the context reports a dirty transform or clipping, the nine entries come from the
         // inverted camera matrix with its 3x3 part transposed, and every result is normalized;
         // otherwise the camera matrix's first nine entries are used directly.
         boolean useInverse = this.context.isTransformDirty() || this.context.isClipped();
         float m0;
         float m1;
         float m2;
         float m3;
         float m4;
         float m5;
         float m6;
         float m7;
         float m8;
         boolean renormalize = false;
         if (useInverse) {
            MatUtil.setIdentity(this.transformBuffer);
            MatUtil.invert(matrix, this.transformBuffer);
            MatUtil.transpose3x3(this.transformBuffer, this.normalTransform);
            m0 = this.normalTransform[0];
            m1 = this.normalTransform[1];
            m2 = this.normalTransform[2];
            m3 = this.normalTransform[3];
            m4 = this.normalTransform[4];
            m5 = this.normalTransform[5];
            m6 = this.normalTransform[6];
            m7 = this.normalTransform[7];
            m8 = this.normalTransform[8];
         } else {
            m0 = matrix[0];
            m1 = matrix[1];
            m2 = matrix[2];
            m3 = matrix[3];
            m4 = matrix[4];
            m5 = matrix[5];
            m6 = matrix[6];
            m7 = matrix[7];
            m8 = matrix[8];
            // On the direct path results are normalized only when isOrthonormal(matrix, 0.05F)
            // returns true.
            renormalize = isOrthonormal(matrix, 0.05F);
         }

         float[] source = geometry.weights;
         float[] target = geometry.texCoordsA;
         // A new array holds stride floats while three are written per face, so a fresh allocation
         // fits when stride is at least three times triangleCount.
         if (target == null || target.length < cornerCount) {
            target = geometry.texCoordsA = new float[cornerCount];
         }

         int sourceIndex = 0;
         int targetIndex = 0;

         // Example: with the identity matrix and no normalization, a face normal (0,0,2) is stored
         // as (0,0,2); on the inverse path the identity's inverse is again the identity, and
         // normalization stores (0,0,1).
         for (int face = 0; face < faceCount; ++face) {
            float x = source[sourceIndex++];
            float y = source[sourceIndex++];
            float z = source[sourceIndex++];
            int start = targetIndex;
            target[targetIndex++] = x * m0 + y * m3 + z * m6;
            target[targetIndex++] = x * m1 + y * m4 + z * m7;
            target[targetIndex++] = x * m2 + y * m5 + z * m8;
            if (useInverse || renormalize) {
               this.normalizeVector(target, start);
            }
         }

      }
   }

   /**
    * Returns the edge parameter t at which the plane distance, varying linearly from fromDistance
    * at vertex from, reaches zero toward vertex to; from and to are vertex indices into coords
    * with four floats each. The denominator is the change of the same distance expression along
    * the edge. Near-plane example with frameTime -1: from at z 0 has distance -1, to at z -3 has
    * distance 2, dz is -3, the denominator 3, t is 1/3, and the cut lands at z -1.
    */
   private final float computeIntersectionT(ShoutRenderer renderer, int plane, float[] coords, int from, float fromDistance, int to, float toDistance) {
      float denominator = 1.0F;
      int fromIndex = from << 2;
      int toIndex = to << 2;
      float dx = coords[toIndex++] - coords[fromIndex++];
      float dy = coords[toIndex++] - coords[fromIndex++];
      float dz = coords[toIndex] - coords[fromIndex];
      switch(plane) {
      case PLANE_NEAR:
         denominator = -dz;
         break;
      case PLANE_X_POS:
         denominator = renderer.cosHorizontal * dx - renderer.sinHorizontal * dz;
         break;
      case PLANE_Y_POS:
         denominator = renderer.cosVertical * dy - renderer.sinVertical * dz;
         break;
      case PLANE_X_NEG:
         denominator = -renderer.cosHorizontal * dx - renderer.sinHorizontal * dz;
         break;
      case PLANE_Y_NEG:
         denominator = -renderer.cosVertical * dy - renderer.sinVertical * dz;
         break;
      default:
         break;
      }

      // An edge almost parallel to the plane, with |denominator| below 1.0E-6, returns 1, putting
      // the cut on vertex to rather than dividing by nearly zero.
      if (denominator > -1.0E-6F && denominator < 1.0E-6F) {
         return 1.0F;
      } else {
         return -(fromDistance / denominator);
      }
   }

   /**
    * Writes from + t*(to - from) for two-float records; from, to and target are record indices, so
    * record r starts at float 2*r. Every read happens before any write, so target may equal from
    * or to.
    */
   private final void lerpVec2(float[] data, int from, int to, int target, float t) {
      int fromIndex = from << 1;
      int toIndex = to << 1;
      int targetIndex = target << 1;
      float fromX = data[fromIndex++];
      float fromY = data[fromIndex];
      float toX = data[toIndex++];
      float toY = data[toIndex];
      data[targetIndex++] = fromX + t * (toX - fromX);
      data[targetIndex] = fromY + t * (toY - fromY);
   }

   /**
    * Four-float version used on screenCoords with vertex indices, interpolating x, y, z and the
    * fourth coordinate with the same t.
    */
   private final void lerpVec4(float[] data, int from, int to, int target, float t) {
      int fromIndex = from << 2;
      int toIndex = to << 2;
      int targetIndex = target << 2;
      float fromX = data[fromIndex++];
      float fromY = data[fromIndex++];
      float fromZ = data[fromIndex++];
      float fromW = data[fromIndex];
      float toX = data[toIndex++];
      float toY = data[toIndex++];
      float toZ = data[toIndex++];
      float toW = data[toIndex];
      data[targetIndex++] = fromX + t * (toX - fromX);
      data[targetIndex++] = fromY + t * (toY - fromY);
      data[targetIndex++] = fromZ + t * (toZ - fromZ);
      data[targetIndex] = fromW + t * (toW - fromW);
   }

   /**
    * Same matrix choice and normalization as transformVertices, applied per corner: stride normals
    * are read from geometry.uvs and written to texCoordsB, which the lighting methods use as
    * per-corner normals when facesDirty is set. The target grows to the source's length when
    * shorter.
    */
   protected final void transformNormals(TriangleArray geometry) {
      int faceCount = geometry.triangleCount;
      int cornerCount = geometry.stride;
      if (faceCount != 0 && cornerCount != 0) {
         float[] matrix = this.context.getCameraMatrix();
         boolean useInverse = this.context.isTransformDirty() || this.context.isClipped();
         float m0;
         float m1;
         float m2;
         float m3;
         float m4;
         float m5;
         float m6;
         float m7;
         float m8;
         boolean renormalize = false;
         if (useInverse) {
            MatUtil.setIdentity(this.transformBuffer);
            MatUtil.invert(matrix, this.transformBuffer);
            MatUtil.transpose3x3(this.transformBuffer, this.normalTransform);
            m0 = this.normalTransform[0];
            m1 = this.normalTransform[1];
            m2 = this.normalTransform[2];
            m3 = this.normalTransform[3];
            m4 = this.normalTransform[4];
            m5 = this.normalTransform[5];
            m6 = this.normalTransform[6];
            m7 = this.normalTransform[7];
            m8 = this.normalTransform[8];
         } else {
            m0 = matrix[0];
            m1 = matrix[1];
            m2 = matrix[2];
            m3 = matrix[3];
            m4 = matrix[4];
            m5 = matrix[5];
            m6 = matrix[6];
            m7 = matrix[7];
            m8 = matrix[8];
            renormalize = isOrthonormal(matrix, 0.05F);
         }

         float[] source = geometry.uvs;
         float[] target = geometry.texCoordsB;
         if (target == null || target.length < source.length) {
            target = geometry.texCoordsB = new float[source.length];
         }

         int sourceIndex = 0;
         int targetIndex = 0;

         for (int corner = 0; corner < cornerCount; ++corner) {
            float x = source[sourceIndex++];
            float y = source[sourceIndex++];
            float z = source[sourceIndex++];
            int start = targetIndex;
            target[targetIndex++] = x * m0 + y * m3 + z * m6;
            target[targetIndex++] = x * m1 + y * m4 + z * m7;
            target[targetIndex++] = x * m2 + y * m5 + z * m8;
            if (useInverse || renormalize) {
               this.normalizeVector(target, start);
            }
         }

      }
   }

   /**
    * Three-float interpolation in which a component with equal ends is copied exactly, so a value
    * constant along the edge is not altered by rounding in from + t*(to - from).
    */
   private final void lerpVec3(float[] data, int from, int to, int target, float t) {
      int fromIndex = from * 3;
      int toIndex = to * 3;
      int targetIndex = target * 3;
      float fromX = data[fromIndex++];
      float fromY = data[fromIndex++];
      float fromZ = data[fromIndex];
      float toX = data[toIndex++];
      float toY = data[toIndex++];
      float toZ = data[toIndex];
      data[targetIndex++] = fromX == toX ? fromX : fromX + t * (toX - fromX);
      data[targetIndex++] = fromY == toY ? fromY : fromY + t * (toY - fromY);
      data[targetIndex] = fromZ == toZ ? fromZ : fromZ + t * (toZ - fromZ);
   }

   /**
    * Dot product of the three floats starting at each index; computeBackFlags uses it with a face
    * normal and a vertex position.
    */
   private final float dot3(float[] first, int firstIndex, float[] second, int secondIndex) {
      return first[firstIndex++] * second[secondIndex++] + first[firstIndex++] * second[secondIndex++] + first[firstIndex] * second[secondIndex];
   }

   public final String getName() {
      return "S3D";
   }

   /**
    * Loads the current-triangle state for face and starts clipping at the near plane. A face with
    * all three z values below frameStamp is dropped here without being queued; with fewer below it
    * is clipped as usual, because clipTriangle recomputes outsideFlags for every plane.
    */
   private final void prepareTriangle(int face) {
      this.currentBase = face * 3;
      this.vertexOffsets[0] = this.triangleIndices[this.currentBase] << 2;
      this.vertexOffsets[1] = this.triangleIndices[this.currentBase + 1] << 2;
      this.vertexOffsets[2] = this.triangleIndices[this.currentBase + 2] << 2;
      this.outsideFlags[0] = this.screenCoords[this.vertexOffsets[0] + 2] < this.frameStamp;
      this.outsideFlags[1] = this.screenCoords[this.vertexOffsets[1] + 2] < this.frameStamp;
      this.outsideFlags[2] = this.screenCoords[this.vertexOffsets[2] + 2] < this.frameStamp;
      int outside = (this.outsideFlags[0] ? 1 : 0) + (this.outsideFlags[1] ? 1 : 0) + (this.outsideFlags[2] ? 1 : 0);
      if (outside != 3) {
         this.clipTriangle(face, PLANE_NEAR);
      }

   }

   // Clips the triangle against the near plane (1) and the four side planes (2-5) in turn;
   // level 6 queues the surviving triangle for drawing.
   private final void clipTriangle(int face, int plane) {
      // Queued faces may be parent faces or appended ones; when the queue is full it grows by
      // growStep entries, at least one, before the index is stored.
      if (plane == MAX_SPLIT_DEPTH) {
         if (this.selectedIndices.length <= this.selectedCount) {
            int[] grown = new int[this.selectedCount + this.growStep];
            System.arraycopy(this.selectedIndices, 0, grown, 0, this.selectedIndices.length);
            this.selectedIndices = grown;
         }

         this.selectedIndices[this.selectedCount++] = face;
      } else {
         // The loop computes distance and outside flag for corners 2, 1 and 0, then, with corner
         // at -1, acts on how many corners are outside this plane.
         int corner = 3;

         do {
            --corner;
            if (corner < 0) {
               int outside = (this.outsideFlags[0] ? 1 : 0) + (this.outsideFlags[1] ? 1 : 0) + (this.outsideFlags[2] ? 1 : 0);
               if (outside == 3) {
                  return;
               }

               // With no corner outside, the triangle passes to the next plane unchanged, keeping
               // currentBase and vertexOffsets as they are.
               if (outside == 0) {
                  this.clipTriangle(face, plane + 1);
                  return;
               }

               // room for every triangle the remaining planes may still produce
               int maxFaces = 1 << MAX_SPLIT_DEPTH - plane;
               // The shift applies after the subtraction, so at plane 1 the bound is 1<<5 = 32
               // faces, 64 vertices and 96 corner slots, and at plane 5 it is 2, 4 and 6. These
               // checks run again at every level before that level appends anything.
               int maxVertices = maxFaces << 1;
               int maxCorners = maxFaces * 3;
               int neededFaces = this.triangleCount + maxFaces;
               int neededCorners = this.indexCount + maxCorners;
               int neededVertices = this.usedVertices + maxVertices;
               // An array grows only when its length is at most the needed size, to the current
               // count plus a reserve, and is stored in both meshBuffer and the cached field so
               // both refer to it. Because each reserve is at least the level's bound, the needed
               // size, and with it the old contents, always fit.
               if (this.triangleIndices.length <= neededCorners) {
                  int[] grown = new int[this.indexCount + this.reserveLarge];
                  System.arraycopy(this.triangleIndices, 0, grown, 0, this.triangleIndices.length);
                  this.meshBuffer.indices = grown;
                  this.triangleIndices = grown;
               }

               // Only one color array is grown: the per-corner colors when present, otherwise the
               // per-face colors, matching which one the copy code below writes.
               if (this.colorsOut != null && this.colorsOut.length <= 3 * neededCorners) {
                  float[] grown = new float[3 * (this.indexCount + this.reserveLarge)];
                  System.arraycopy(this.colorsOut, 0, grown, 0, this.colorsOut.length);
                  this.meshBuffer.scratch = grown;
                  this.colorsOut = grown;
               } else if (this.sourceColors != null && this.sourceColors.length <= 3 * neededFaces) {
                  float[] grown = new float[3 * (this.triangleCount + this.reserveSmall)];
                  System.arraycopy(this.sourceColors, 0, grown, 0, this.sourceColors.length);
                  this.meshBuffer.normals = grown;
                  this.sourceColors = grown;
               }

               if (this.normalsOut != null && this.normalsOut.length <= 3 * neededCorners) {
                  float[] grown = new float[3 * (this.indexCount + this.reserveLarge)];
                  System.arraycopy(this.normalsOut, 0, grown, 0, this.normalsOut.length);
                  this.meshBuffer.tangentsB = grown;
                  this.normalsOut = grown;
               } else if (this.sourceNormals != null && this.sourceNormals.length <= 3 * neededFaces) {
                  float[] grown = new float[3 * (this.triangleCount + this.reserveSmall)];
                  System.arraycopy(this.sourceNormals, 0, grown, 0, this.sourceNormals.length);
                  this.meshBuffer.tangentsA = grown;
                  this.sourceNormals = grown;
               }

               if (this.uvCoords != null && this.uvCoords.length <= neededCorners << 1) {
                  float[] grown = new float[this.indexCount + this.reserveLarge << 1];
                  System.arraycopy(this.uvCoords, 0, grown, 0, this.uvCoords.length);
                  this.meshBuffer.tangents = grown;
                  this.uvCoords = grown;
               }

               // Edge masks and visibility flags are per face, so they are checked against the
               // face bound and grown by reserveSmall.
               if (this.hasEdgeFlags && this.edgeFlags.length <= this.triangleCount + maxFaces) {
                  int[] grown = new int[this.triangleCount + this.reserveSmall];
                  System.arraycopy(this.edgeFlags, 0, grown, 0, this.edgeFlags.length);
                  this.meshBuffer.edgeMasks = grown;
                  this.edgeFlags = grown;
               }

               if (this.faceVisible.length <= this.triangleCount + maxFaces) {
                  boolean[] grown = new boolean[this.triangleCount + this.reserveSmall];
                  System.arraycopy(this.faceVisible, 0, grown, 0, this.faceVisible.length);
                  this.meshBuffer.visible = grown;
                  this.faceVisible = grown;
               }

               if (this.normalsBuffer != null && this.normalsBuffer.length <= 3 * neededFaces) {
                  float[] grown = new float[3 * (this.triangleCount + this.reserveSmall)];
                  System.arraycopy(this.normalsBuffer, 0, grown, 0, this.normalsBuffer.length);
                  this.meshBuffer.texCoordsA = grown;
                  this.normalsBuffer = grown;
               }

               if (this.uvBuffer != null && this.uvBuffer.length <= 3 * neededCorners) {
                  float[] grown = new float[3 * (this.indexCount + this.reserveLarge)];
                  System.arraycopy(this.uvBuffer, 0, grown, 0, this.uvBuffer.length);
                  this.meshBuffer.texCoordsB = grown;
                  this.uvBuffer = grown;
               }

               if (this.screenCoords.length <= neededVertices << 2) {
                  float[] grown = new float[this.usedVertices + this.reserveMedium << 2];
                  System.arraycopy(this.screenCoords, 0, grown, 0, this.screenCoords.length);
                  this.meshBuffer.vertices = grown;
                  this.screenCoords = grown;
               }

               if (this.vertexFlags.length <= neededVertices) {
                  boolean[] grown = new boolean[this.usedVertices + this.reserveMedium];
                  System.arraycopy(this.vertexFlags, 0, grown, 0, this.vertexFlags.length);
                  this.meshBuffer.selected = grown;
                  this.vertexFlags = grown;
               }

               // The clipped face's edge mask, read before any new triangle is written; 0 when
               // edge masks are not tracked.
               int edgeMask = this.hasEdgeFlags ? this.edgeFlags[face] : 0;
               if (outside == 1) {
                  // one corner outside: the remaining quad is split into two triangles
                  int firstMask = 0;
                  int secondMask = 0;
                  int outCorner;
                  int nextCorner;
                  int prevCorner;
                  // The outside corner and its two neighbours are named in winding order, so both
                  // new triangles keep the clipped face's corner order.
                  if (this.outsideFlags[2]) {
                     outCorner = 2;
                     nextCorner = 0;
                     prevCorner = 1;
                  } else if (this.outsideFlags[1]) {
                     outCorner = 1;
                     nextCorner = 2;
                     prevCorner = 0;
                  } else {
                     outCorner = 0;
                     nextCorner = 1;
                     prevCorner = 2;
                  }

                  // The first new triangle (cut, next, prev) keeps the out-to-next bit on edge 0
                  // and the next-to-prev bit on edge 1; its edge 2 is the split diagonal. The
                  // second (cut2, cut, prev) keeps only the prev-to-out bit on edge 2, since its
                  // edge 0 lies on the clip plane and edge 1 is the diagonal.
                  if (this.hasEdgeFlags) {
                     this.bitFlags[0] = (edgeMask & this.bitMasks[outCorner]) != 0;
                     this.bitFlags[1] = (edgeMask & this.bitMasks[nextCorner]) != 0;
                     this.bitFlags[2] = (edgeMask & this.bitMasks[prevCorner]) != 0;
                     firstMask = (this.bitFlags[0] ? 1 : 0) | (this.bitFlags[1] ? 2 : 0);
                     secondMask = this.bitFlags[2] ? 4 : 0;
                  }

                  // Distances, slots and vertex indices are held in locals because the recursive
                  // call for the first triangle overwrites planeDistances, vertexOffsets,
                  // currentBase, outsideFlags and bitFlags before the second triangle is built.
                  float outDistance = this.planeDistances[outCorner];
                  float nextDistance = this.planeDistances[nextCorner];
                  float prevDistance = this.planeDistances[prevCorner];
                  int outSlot = this.currentBase + outCorner;
                  int nextSlot = this.currentBase + nextCorner;
                  int prevSlot = this.currentBase + prevCorner;
                  int outVertex = this.triangleIndices[outSlot];
                  int nextVertex = this.triangleIndices[nextSlot];
                  int prevVertex = this.triangleIndices[prevSlot];
                  // Faces and slots are appended at the running counts; since slot 3*f is also
                  // where face f's three floats start in per-face arrays, firstBase serves both as
                  // a corner slot and as a per-face float offset.
                  int firstFace = this.triangleCount++;
                  int firstBase = 3 * firstFace;
                  int firstNext = firstBase + 1;
                  int firstPrev = firstBase + 2;
                  this.indexCount += 3;
                  // The cut vertex on the edge from the outside corner to next gets its four
                  // coordinates from lerpVec4 with the t from computeIntersectionT; with t 1/3 it
                  // lies a third of the way from the outside corner.
                  int firstVertex = this.usedVertices++;
                  this.vertexFlags[firstVertex] = false;
                  this.triangleIndices[firstBase] = firstVertex;
                  this.triangleIndices[firstNext] = nextVertex;
                  this.triangleIndices[firstPrev] = prevVertex;
                  float firstT = this.computeIntersectionT(this.context, plane, this.screenCoords, outVertex, outDistance, nextVertex, nextDistance);
                  this.lerpVec4(this.screenCoords, outVertex, nextVertex, firstVertex, firstT);
                  // Per-corner data: the cut corner is interpolated with the same t, while the
                  // next and prev corners copy the clipped face's values. Per-face data copy the
                  // clipped face's entry instead.
                  if (this.colorsOut != null) {
                     this.lerpVec3(this.colorsOut, outSlot, nextSlot, firstBase, firstT);
                     System.arraycopy(this.colorsOut, nextSlot * 3, this.colorsOut, firstNext * 3, 3);
                     System.arraycopy(this.colorsOut, prevSlot * 3, this.colorsOut, firstPrev * 3, 3);
                  } else if (this.sourceColors != null) {
                     System.arraycopy(this.sourceColors, face * 3, this.sourceColors, firstBase, 3);
                  }

                  if (this.normalsOut != null) {
                     this.lerpVec3(this.normalsOut, outSlot, nextSlot, firstBase, firstT);
                     System.arraycopy(this.normalsOut, nextSlot * 3, this.normalsOut, firstNext * 3, 3);
                     System.arraycopy(this.normalsOut, prevSlot * 3, this.normalsOut, firstPrev * 3, 3);
                  } else if (this.sourceNormals != null) {
                     System.arraycopy(this.sourceNormals, face * 3, this.sourceNormals, firstBase, 3);
                  }

                  if (this.uvCoords != null) {
                     this.lerpVec2(this.uvCoords, outSlot, nextSlot, firstBase, firstT);
                     System.arraycopy(this.uvCoords, nextSlot << 1, this.uvCoords, firstNext << 1, 2);
                     System.arraycopy(this.uvCoords, prevSlot << 1, this.uvCoords, firstPrev << 1, 2);
                  }

                  // The visibility flag and the face normal in normalsBuffer are copied from the
                  // clipped face, since a cut triangle lies in the same plane.
                  this.faceVisible[firstFace] = this.faceVisible[face];
                  System.arraycopy(this.normalsBuffer, face * 3, this.normalsBuffer, firstBase, 3);
                  if (this.uvBuffer != null) {
                     this.lerpVec3(this.uvBuffer, outSlot, nextSlot, firstBase, firstT);
                     System.arraycopy(this.uvBuffer, nextSlot * 3, this.uvBuffer, firstNext * 3, 3);
                     System.arraycopy(this.uvBuffer, prevSlot * 3, this.uvBuffer, firstPrev * 3, 3);
                  }

                  // currentBase and vertexOffsets now describe the first new triangle for the next
                  // plane; prevOffset keeps the prev corner's offset for building the second
                  // triangle afterwards.
                  this.currentBase = firstBase;
                  int nextOffset = this.vertexOffsets[nextCorner];
                  int prevOffset = this.vertexOffsets[prevCorner];
                  this.vertexOffsets[0] = firstVertex << 2;
                  this.vertexOffsets[1] = nextOffset;
                  this.vertexOffsets[2] = prevOffset;
                  if (this.hasEdgeFlags) {
                     this.edgeFlags[firstFace] = firstMask;
                  }

                  // The first triangle is clipped through the remaining planes before the second
                  // is built, so its descendants take face and vertex numbers ahead of the second
                  // triangle.
                  this.clipTriangle(firstFace, plane + 1);
                  int secondFace = this.triangleCount++;
                  int secondBase = 3 * secondFace;
                  int secondNext = secondBase + 1;
                  int secondPrev = secondBase + 2;
                  this.indexCount += 3;
                  int secondVertex = this.usedVertices++;
                  this.vertexFlags[secondVertex] = false;
                  this.triangleIndices[secondBase] = secondVertex;
                  // The second triangle (cut on prev-to-out, first cut, prev) together with the
                  // first covers the four-sided region left inside the plane.
                  this.triangleIndices[secondNext] = firstVertex;
                  this.triangleIndices[secondPrev] = prevVertex;
                  // t is measured from the outside corner toward prev, using the outside corner's
                  // distance saved before the recursion.
                  float secondT = this.computeIntersectionT(this.context, plane, this.screenCoords, outVertex, outDistance, prevVertex, prevDistance);
                  this.lerpVec4(this.screenCoords, outVertex, prevVertex, secondVertex, secondT);
                  if (this.colorsOut != null) {
                     this.lerpVec3(this.colorsOut, outSlot, prevSlot, secondBase, secondT);
                     // Corner 1 is the first cut vertex, so its per-corner data are copied from
                     // the first triangle's corner 0 at firstBase.
                     System.arraycopy(this.colorsOut, firstBase * 3, this.colorsOut, secondNext * 3, 3);
                     System.arraycopy(this.colorsOut, prevSlot * 3, this.colorsOut, secondPrev * 3, 3);
                  } else if (this.sourceColors != null) {
                     System.arraycopy(this.sourceColors, face * 3, this.sourceColors, secondBase, 3);
                  }

                  if (this.normalsOut != null) {
                     this.lerpVec3(this.normalsOut, outSlot, prevSlot, secondBase, secondT);
                     System.arraycopy(this.normalsOut, firstBase * 3, this.normalsOut, secondNext * 3, 3);
                     System.arraycopy(this.normalsOut, prevSlot * 3, this.normalsOut, secondPrev * 3, 3);
                  } else if (this.sourceNormals != null) {
                     System.arraycopy(this.sourceNormals, face * 3, this.sourceNormals, secondBase, 3);
                  }

                  if (this.uvCoords != null) {
                     this.lerpVec2(this.uvCoords, outSlot, prevSlot, secondBase, secondT);
                     System.arraycopy(this.uvCoords, firstBase << 1, this.uvCoords, secondNext << 1, 2);
                     System.arraycopy(this.uvCoords, prevSlot << 1, this.uvCoords, secondPrev << 1, 2);
                  }

                  this.faceVisible[secondFace] = this.faceVisible[face];
                  System.arraycopy(this.normalsBuffer, face * 3, this.normalsBuffer, secondBase, 3);
                  if (this.uvBuffer != null) {
                     this.lerpVec3(this.uvBuffer, outSlot, prevSlot, secondBase, secondT);
                     System.arraycopy(this.uvBuffer, firstBase * 3, this.uvBuffer, secondNext * 3, 3);
                     System.arraycopy(this.uvBuffer, prevSlot * 3, this.uvBuffer, secondPrev * 3, 3);
                  }

                  this.currentBase = secondBase;
                  this.vertexOffsets[0] = secondVertex << 2;
                  this.vertexOffsets[1] = firstVertex << 2;
                  this.vertexOffsets[2] = prevOffset;
                  if (this.hasEdgeFlags) {
                     this.edgeFlags[secondFace] = secondMask;
                  }

                  this.clipTriangle(secondFace, plane + 1);
                  return;
               }

               // two corners outside: one smaller triangle remains
               int mask = 0;
               int insideCorner;
               int nextCorner;
               int prevCorner;
               // The inside corner and its neighbours are named in winding order, so the single
               // new triangle (inside, nextCut, prevCut) keeps the clipped face's corner order.
               if (!this.outsideFlags[0]) {
                  insideCorner = 0;
                  nextCorner = 1;
                  prevCorner = 2;
               } else if (!this.outsideFlags[1]) {
                  insideCorner = 1;
                  nextCorner = 2;
                  prevCorner = 0;
               } else {
                  insideCorner = 2;
                  nextCorner = 0;
                  prevCorner = 1;
               }

               if (this.hasEdgeFlags) {
                  this.bitFlags[0] = (edgeMask & this.bitMasks[insideCorner]) != 0;
                  this.bitFlags[1] = (edgeMask & this.bitMasks[nextCorner]) != 0;
                  this.bitFlags[2] = (edgeMask & this.bitMasks[prevCorner]) != 0;
                  // Bit 0 takes the inside corner's bit (edge inside-to-next) and bit 2 takes
                  // prev's bit (edge prev-to-inside); edge 1 lies on the clip plane and gets no
                  // bit.
                  mask = (this.bitFlags[0] ? 1 : 0) | (this.bitFlags[2] ? 4 : 0);
               }

               int insideSlot = this.currentBase + insideCorner;
               int nextSlot = this.currentBase + nextCorner;
               int prevSlot = this.currentBase + prevCorner;
               int insideVertex = this.triangleIndices[insideSlot];
               int nextVertex = this.triangleIndices[nextSlot];
               int prevVertex = this.triangleIndices[prevSlot];
               int newFace = this.triangleCount++;
               int newBase = 3 * newFace;
               int newNext = newBase + 1;
               int newPrev = newBase + 2;
               this.indexCount += 3;
               // Two cut vertices are appended, and each t runs from an outside corner toward the
               // inside corner, so from is always outside, as in the one-outside case.
               int nextCut = this.usedVertices++;
               int prevCut = this.usedVertices++;
               this.vertexFlags[nextCut] = false;
               this.vertexFlags[prevCut] = false;
               this.triangleIndices[newBase] = insideVertex;
               this.triangleIndices[newNext] = nextCut;
               this.triangleIndices[newPrev] = prevCut;
               // Near-plane example with frameTime -1: next at z 1 has distance -2 and inside at z
               // -2 has distance 1, so dz is -3, the denominator is 3, t is 2/3, and the cut lands
               // at z -1.
               float nextT = this.computeIntersectionT(this.context, plane, this.screenCoords, nextVertex, this.planeDistances[nextCorner], insideVertex, this.planeDistances[insideCorner]);
               float prevT = this.computeIntersectionT(this.context, plane, this.screenCoords, prevVertex, this.planeDistances[prevCorner], insideVertex, this.planeDistances[insideCorner]);
               this.lerpVec4(this.screenCoords, nextVertex, insideVertex, nextCut, nextT);
               this.lerpVec4(this.screenCoords, prevVertex, insideVertex, prevCut, prevT);
               if (this.colorsOut != null) {
                  // Corner 0 copies the inside corner's data; corners 1 and 2 are interpolated
                  // from each outside corner toward the inside corner with the matching t.
                  System.arraycopy(this.colorsOut, insideSlot * 3, this.colorsOut, newBase * 3, 3);
                  this.lerpVec3(this.colorsOut, nextSlot, insideSlot, newNext, nextT);
                  this.lerpVec3(this.colorsOut, prevSlot, insideSlot, newPrev, prevT);
               } else if (this.sourceColors != null) {
                  System.arraycopy(this.sourceColors, face * 3, this.sourceColors, newBase, 3);
               }

               if (this.normalsOut != null) {
                  System.arraycopy(this.normalsOut, insideSlot * 3, this.normalsOut, newBase * 3, 3);
                  this.lerpVec3(this.normalsOut, nextSlot, insideSlot, newNext, nextT);
                  this.lerpVec3(this.normalsOut, prevSlot, insideSlot, newPrev, prevT);
               } else if (this.sourceNormals != null) {
                  System.arraycopy(this.sourceNormals, face * 3, this.sourceNormals, newBase, 3);
               }

               if (this.uvCoords != null) {
                  System.arraycopy(this.uvCoords, insideSlot << 1, this.uvCoords, newBase << 1, 2);
                  this.lerpVec2(this.uvCoords, nextSlot, insideSlot, newNext, nextT);
                  this.lerpVec2(this.uvCoords, prevSlot, insideSlot, newPrev, prevT);
               }

               this.faceVisible[newFace] = this.faceVisible[face];
               System.arraycopy(this.normalsBuffer, face * 3, this.normalsBuffer, newBase, 3);
               if (this.uvBuffer != null) {
                  System.arraycopy(this.uvBuffer, insideSlot * 3, this.uvBuffer, newBase * 3, 3);
                  this.lerpVec3(this.uvBuffer, nextSlot, insideSlot, newNext, nextT);
                  this.lerpVec3(this.uvBuffer, prevSlot, insideSlot, newPrev, prevT);
               }

               this.currentBase = newBase;
               // Index 0 is assigned first, reading the inside corner's offset before indices 1
               // and 2 are overwritten, so the shared inside vertex is reused rather than copied.
               this.vertexOffsets[0] = this.vertexOffsets[insideCorner];
               this.vertexOffsets[1] = nextCut << 2;
               this.vertexOffsets[2] = prevCut << 2;
               if (this.hasEdgeFlags) {
                  this.edgeFlags[newFace] = mask;
               }

               this.clipTriangle(newFace, plane + 1);
               return;
            }

            // Near distance is frameTime minus z and is outside below 1.0E-5; the side planes mix
            // x or y with z through the context's cosines and sines and are outside below -1.0E-6.
            // Example with cosHorizontal 0.8 and sinHorizontal 0.6: a corner at x 3, z -2 gives
            // 3.6 for X_POS (inside) and -1.2 for X_NEG (outside).
            switch(plane) {
            case PLANE_NEAR:
               this.outsideFlags[corner] = (this.planeDistances[corner] = this.frameTime - this.screenCoords[this.vertexOffsets[corner] + 2]) < 1.0E-5F;
               break;
            case PLANE_X_POS:
               this.outsideFlags[corner] = (this.planeDistances[corner] = this.context.cosHorizontal * this.screenCoords[this.vertexOffsets[corner]] - this.context.sinHorizontal * this.screenCoords[this.vertexOffsets[corner] + 2]) < -1.0E-6F;
               break;
            case PLANE_Y_POS:
               this.outsideFlags[corner] = (this.planeDistances[corner] = this.context.cosVertical * this.screenCoords[this.vertexOffsets[corner] + 1] - this.context.sinVertical * this.screenCoords[this.vertexOffsets[corner] + 2]) < -1.0E-6F;
               break;
            case PLANE_X_NEG:
               this.outsideFlags[corner] = (this.planeDistances[corner] = -this.context.cosHorizontal * this.screenCoords[this.vertexOffsets[corner]] - this.context.sinHorizontal * this.screenCoords[this.vertexOffsets[corner] + 2]) < -1.0E-6F;
               break;
            case PLANE_Y_NEG:
               this.outsideFlags[corner] = (this.planeDistances[corner] = -this.context.cosVertical * this.screenCoords[this.vertexOffsets[corner] + 1] - this.context.sinVertical * this.screenCoords[this.vertexOffsets[corner] + 2]) < -1.0E-6F;
               break;
            default:
               break;
            }
            // a NaN distance ends clipping of this triangle
         } while (this.planeDistances[corner] == this.planeDistances[corner]);

      }
   }

   /**
    * Clips every face against the view planes, appending clipped triangles past the geometry's
    * current counts in the same arrays, then projects and draws the queued faces. count, triangleCount
    * and stride are not updated, so appended triangles are reached only through selectedIndices.
    */
   protected final void renderMesh(int x, int y, TriangleArray geometry, int flags, StateSnapshot state) {
      // Near and far values are read once per pass and used by prepareTriangle and clipTriangle
      // for every face.
      this.frameTime = this.renderDevice.getNearPlane();
      this.frameStamp = this.renderDevice.getFarPlane();
      this.meshBuffer = geometry;
      int faceCount = geometry.triangleCount;
      // When edge masks are tracked and the geometry's array is missing or shorter than faceCount,
      // a zeroed array of faceCount entries replaces it in the geometry.
      this.hasEdgeFlags = (flags & 256) != 0 || (flags & 512) != 0;
      if (this.hasEdgeFlags) {
         this.edgeFlags = geometry.edgeMasks;
         if (this.edgeFlags == null || this.edgeFlags.length < faceCount) {
            this.edgeFlags = geometry.edgeMasks = new int[faceCount];
         }
      }

      // Every array is cached in a field for the clipping code, which writes any grown array back
      // to geometry as well.
      this.screenCoords = this.meshBuffer.vertices;
      this.triangleIndices = this.meshBuffer.indices;
      this.sourceColors = this.meshBuffer.normals;
      this.colorsOut = this.meshBuffer.scratch;
      this.sourceNormals = this.meshBuffer.tangentsA;
      this.normalsOut = this.meshBuffer.tangentsB;
      this.uvCoords = this.meshBuffer.tangents;
      this.faceVisible = this.meshBuffer.visible;
      this.normalsBuffer = this.meshBuffer.texCoordsA;
      this.uvBuffer = this.meshBuffer.texCoordsB;
      this.vertexFlags = this.meshBuffer.selected;
      // Counts start at the geometry's totals, so appended vertices, faces and slots follow the
      // existing data.
      this.usedVertices = geometry.count;
      this.triangleCount = faceCount;
      this.indexCount = geometry.stride;
      // Example: 250 faces give growStep 25 and reserves 800, 1600 and 2400; 5 faces give 0,
      // raised to 1, and reserves 32, 64 and 96.
      this.growStep = faceCount / 10;
      if (this.growStep <= 0) {
         this.growStep = 1;
      }

      this.reserveSmall = this.growStep * 32;
      this.reserveMedium = this.growStep * 64;
      this.reserveLarge = this.growStep * 96;
      // Sized to at least faceCount up front, so queuing faces that pass uncut needs no growth.
      if (this.selectedIndices.length < faceCount) {
         this.selectedIndices = new int[faceCount];
      }

      this.selectedCount = 0;

      // The loop bound is the local faceCount, so triangles appended during the loop are never
      // prepared a second time.
      for (int face = 0; face < faceCount; ++face) {
         this.prepareTriangle(face);
      }

      // Projection runs before drawing, both over the queued faces only; with nothing queued
      // neither device call is made.
      if (this.selectedCount > 0) {
         this.renderDevice.projectFaceVertices(geometry, this.selectedIndices, this.selectedCount);
         this.renderDevice.drawIndexed(x, y, geometry, this.selectedIndices, this.selectedCount, flags, state);
      }

   }

   /**
    * Same as renderMesh for the faces in faces[0..count). growStep and the initial selectedIndices
    * size follow count, while appended triangles still start after triangleCount.
    */
   protected final void renderMeshSubset(int x, int y, TriangleArray geometry, int[] faces, int count, int flags, StateSnapshot state) {
      this.frameTime = this.renderDevice.getNearPlane();
      this.frameStamp = this.renderDevice.getFarPlane();
      this.meshBuffer = geometry;
      this.hasEdgeFlags = (flags & 256) != 0 || (flags & 512) != 0;
      if (this.hasEdgeFlags) {
         this.edgeFlags = geometry.edgeMasks;
         // Same replacement rule as renderMesh, with count as the minimum length.
         if (this.edgeFlags == null || this.edgeFlags.length < count) {
            this.edgeFlags = geometry.edgeMasks = new int[count];
         }
      }

      this.screenCoords = this.meshBuffer.vertices;
      this.triangleIndices = this.meshBuffer.indices;
      this.sourceColors = this.meshBuffer.normals;
      this.colorsOut = this.meshBuffer.scratch;
      this.sourceNormals = this.meshBuffer.tangentsA;
      this.normalsOut = this.meshBuffer.tangentsB;
      this.uvCoords = this.meshBuffer.tangents;
      this.faceVisible = this.meshBuffer.visible;
      this.normalsBuffer = this.meshBuffer.texCoordsA;
      this.uvBuffer = this.meshBuffer.texCoordsB;
      this.vertexFlags = this.meshBuffer.selected;
      this.usedVertices = geometry.count;
      this.triangleCount = geometry.triangleCount;
      this.indexCount = geometry.stride;
      this.growStep = count / 10;
      if (this.growStep <= 0) {
         this.growStep = 1;
      }

      this.reserveSmall = this.growStep * 32;
      this.reserveMedium = this.growStep * 64;
      this.reserveLarge = this.growStep * 96;
      if (this.selectedIndices.length < count) {
         this.selectedIndices = new int[count];
      }

      this.selectedCount = 0;

      // Faces are prepared in list order, so the queue follows that order, each listed face
      // followed by any triangles cut from it.
      for (int n = 0; n < count; ++n) {
         this.prepareTriangle(faces[n]);
      }

      if (this.selectedCount > 0) {
         this.renderDevice.projectFaceVertices(geometry, this.selectedIndices, this.selectedCount);
         this.renderDevice.drawIndexed(x, y, geometry, this.selectedIndices, this.selectedCount, flags, state);
      }

   }

   /**
    * Sets visible[face] when the dot product of the face normal from texCoordsA with the position
    * of the face's first vertex is below 1.0E-5. The lighting methods negate the normals of
    * flagged faces, and the gather methods collect flagged faces. Example: normal (0,0,1) with
    * first vertex (0,0,-5) gives -5 and sets the flag; normal (0,0,-1) gives 5 and clears it.
    * Nothing happens when there are no faces or any input array is null.
    */
   protected final void computeBackFlags(TriangleArray geometry) {
      int faceCount = geometry.triangleCount;
      float[] vertices = geometry.vertices;
      int[] indices = geometry.indices;
      float[] normals = geometry.texCoordsA;
      if (faceCount != 0 && indices != null && vertices != null && normals != null) {
         boolean[] flags = geometry.visible;
         if (flags == null || flags.length < faceCount) {
            flags = geometry.visible = new boolean[faceCount];
         }

         int base = 0;

         for (int face = 0; face < faceCount; ++face) {
            // indices[base] is the face's first vertex; shifting left by 2 turns it into that
            // vertex's offset in the four-float vertex array.
            flags[face] = this.dot3(normals, base, vertices, indices[base] << 2) < 1.0E-5F;
            base += 3;
         }

      }
   }

   /**
    * Calls the superclass first, then takes the renderer's device as an S3DRenderDevice; any other
    * device type makes the cast throw ClassCastException.
    */
   public void setContext(ShoutRenderer renderer) {
      super.setContext(renderer);
      this.renderDevice = (S3DRenderDevice)renderer.getDevice();
   }

   /**
    * Collects, in ascending order, every face whose visible flag is set into visibleIndices and
    * returns the count. The array grows to at least triangleCount. With no faces it returns 0 and
    * leaves visibleCount and visibleIndices as the previous call left them.
    */
   protected final int gatherVisibleIndices(TriangleArray geometry) {
      int faceCount = geometry.triangleCount;
      if (faceCount <= 0) {
         return 0;
      } else {
         boolean[] flags = geometry.visible;
         if (this.visibleIndices.length < faceCount) {
            this.visibleIndices = new int[faceCount];
         }

         this.visibleCount = 0;

         for (int face = 0; face < faceCount; ++face) {
            if (flags[face]) {
               this.visibleIndices[this.visibleCount++] = face;
            }
         }

         return this.visibleCount;
      }
   }

   /**
    * Applies the same filter to faces[0..count) in list order; a face listed twice is collected
    * twice. With count 0 or below it returns 0 and leaves visibleCount unchanged.
    */
   protected final int gatherVisibleSubset(TriangleArray geometry, int[] faces, int count) {
      if (count <= 0) {
         return 0;
      } else {
         boolean[] flags = geometry.visible;
         if (this.visibleIndices.length < count) {
            this.visibleIndices = new int[count];
         }

         this.visibleCount = 0;

         for (int n = 0; n < count; ++n) {
            int face = faces[n];
            if (flags[face]) {
               this.visibleIndices[this.visibleCount++] = face;
            }
         }

         return this.visibleCount;
      }
   }
}
