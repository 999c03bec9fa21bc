/*
 * Holds the node fields of a multi-texture appearance and turns them each frame into caches that a
 * renderer reads directly. updateFromMaterial is the entry point: it clears the per-frame state,
 * binds a Material when the material field holds one, and lets each map node apply itself through
 * loadMap. It then fills colors with updateColorCache, decides skipLighting, and may call
 * computeRamps, which builds per-light lookup tables from those colors. updateColorCache must run
 * before computeRamps in the same call, because the ramps read diffuseColor, specularColor,
 * specularEnabled, transparent and opacityValue. The selfIlluminate branch runs last and can
 * override hasMaterial and the render-mode flags.
 */
package sylalin.core;

/** Multi-textures appearance */
public class MultiAppearance extends BaseAppearance {

  public final NodeField material = new NodeField(this, "material", 22, null); // Material
  public final NodeField diffuseMap = new NodeField(this, "diffuseMap", 14, null); // Texture
  public final NodeField bumpLevelMap = new NodeField(this, "bumpLevelMap", 4, null); // Texture
  public final NodeField environmentMap = new NodeField(this, "environmentMap", 16, null); // Texture
  public final NodeField opacityLevelMap = new NodeField(this, "opacityLevelMap", 1, null); // Texture


  public final BooleanField solid = new BooleanField(this, "solid", 0, true);

  public final NodeField specularLevelMap = new  NodeField(this, "specularLevelMap", 35, null); // Texture

  public final BooleanField wire = new BooleanField(this, "wire", 0, false);
  public final BooleanField point = new BooleanField(this, "point", 0, false);

  public final BooleanField selfIlluminate = new BooleanField(this, "selfIlluminate", 0, false);

  public Material currentMaterial;
  public boolean materialBound;
  public int textureMappingIndex;
  public int textureMaxU;
  public int textureMaxV;
  public TextureMap texture;
  public boolean hasDiffuseMap;

  public boolean diffuseRepeatS;
  public boolean diffuseRepeatT;
  public float diffuseOffsetU;
  public float diffuseOffsetV;
  public int diffuseOffsetUFixed;
  public int diffuseOffsetVFixed;
  public TextureMap specularTexture;
  public boolean hasSpecularMap;

  public boolean specularRepeatS;
  public boolean specularRepeatT;
  public float shiftU;
  public float shiftV;

  public int specularOffsetUFixed;
  public int specularOffsetVFixed;
  public int specularLevel;

  // BUMP
  public TextureMap bumpTexture;
  public boolean hasBumpMap;

  public boolean bumpRepeatS;
  public boolean bumpRepeatT;
  public float envScale;
  public float envBlend;
  public int bumpOffsetUFixed;
  public int bumpOffsetVFixed;

  public boolean hasEnvironment;
  public TextureMap opacityTexture;
  public boolean hasOpacityMap;
  public boolean opacityRepeatS;
  public boolean opacityRepeatT;
  public float opacityOffsetU;
  public float opacityOffsetV;

  public int opacityOffsetUFixed;
  public int opacityOffsetVFixed;
  public int clearRed;
  public int clearGreen;
  public int clearBlue;
  public boolean cubeMapEnabled, sphereMapEnabled, singleEnvMap;
  public int envMaxLevel, envStyle, envLevelIndex, envBaseLevel, envShift;
  public boolean envDownscaled;
  public int envTintRed, envTintGreen, envTintBlue;
  public int envScaleRatio;
  public TextureMap[] maps;
  public boolean[] mapEnabled;
  public TextureMap activeMap;
  // LIGHTS
  public int[] lightDirs;
  public int[] lightNormals;
  /**
   * One row per light: 128 diffuse entries per row, and 257 specular entries so that two samples
   * fit per shininess table entry.
   */
  public byte[][] diffuseRampR, diffuseRampG, diffuseRampB;
  public byte[][] specularRampR, specularRampG, specularRampB;
  // Material cache for fast rendering processes
  public boolean hasMaterial;
  public boolean emissiveEnabled;
  public boolean specularEnabled;
  public boolean materialApplied, transparent, needsNormals;
  public float[] diffuseColor = new float[3];
  public float[] emissiveColor = new float[3];
  public float[] specularColor = new float[3];
  public float opacityValue;
  public float transparency;
  public int[] diffuseBytes = new int[3];
  public int[] emissiveBytes = new int[3];
  public int[] specularBytes = new int[3];
  public int transparentAlpha;

  public int opaqueAlpha;
  public int lightCountCache;
  // Bilinear filtering per map, and render flags
  public boolean diffuseBilinear;
  public boolean opacityBilinear;
  public boolean specularBilinear;
  public boolean bumpBilinear;
  public boolean envBilinear;
  public boolean glowPass;
  public boolean wireframeOnly;
  public boolean pointOnly;

  boolean skipLighting;

  private float[] lightDirScratch = new float[3];

  int shininessCache;
  float specularScale;
  float rimScale;
  float ambientScale;
  /**
   * Each of its 128 entries holds (step/127.5)^shininess scaled by 1024, so multiplying by a
   * 0..255 color and shifting right by 10 gives back 0..255.
   */
  protected int[] shininessTable;

  /**
   * Returns the original length. A vector whose squared length is exactly 1.0 is returned
   * untouched, and a zero vector stays zero and returns 0. When Node.flag is nonzero, the vector
   * is zeroed as well. Example: (3,0,4) has a squared length of 25 and a length of 5, and it
   * becomes (0.6,0,0.8).
   */
  private final float normalizeVector(float[] v) {
    // Normalizes in place and returns the original length of the vector
    float mag = v[0]*v[0]+v[1]*v[1]+v[2]*v[2];
    if (mag == 1.0f) { return 1.0f; }
    float l, inv;
    if (mag > 0.0f) {
        l = (float) Math.sqrt(mag);
        inv = 1.0f / l;
        if (Node.flag != 0) {
          inv = 0;
          l = 0;
        }
    } else {
      l = 0;
      inv = 0;
    }

    v[0] *= inv; v[1] *= inv; v[2] *= inv;
    return l;
  }

  /** Update appearance with the material and texture information valid for this frame */
  public void updateFromMaterial(ShoutRenderer context) {
    // Reset to default
    hasMaterial = false;
    // These are cleared each frame so that a material or map removed since the last call does not
    // leave its flags set.
    currentMaterial = null;
    bumpTexture = null;
    needsNormals = false;
    textureMappingIndex = -1;
    hasBumpMap = false;
    hasEnvironment = false;
    materialBound = false;
    envBlend = 0;
    envScale = 0;
    bumpOffsetVFixed = 0;
    bumpOffsetUFixed = 0;
    pointOnly = false;
    wireframeOnly = false;
    glowPass = false;
    materialApplied = false;

    // Material processing
    if ((material != null) &&
        (material.value != null) &&
        (material.value instanceof Material)) {
      // A value that is not a Material is ignored, and the appearance renders as unlit.
      currentMaterial = (Material) material.value;
      materialApplied = true;
      needsNormals = true;
      hasMaterial = true;
    }

    // Texture or material map loading
    hasDiffuseMap = loadMap(context, diffuseMap.value, "DiffuseMap");
    hasOpacityMap = loadMap(context, opacityLevelMap.value, "OpacityLevelMap");
    hasSpecularMap = loadMap(context, specularLevelMap.value, "SpecularLevelMap");
    hasBumpMap = loadMap(context, bumpLevelMap.value, "BumpLevelMap");
    // The environment map is tried first as a cube map type and then as a sphere map type, so a
    // node of either type is accepted.
    hasEnvironment = loadMap(context, environmentMap.value, "EnvironmentCubeMap");
    if (!hasEnvironment) {
      hasEnvironment = loadMap(context, environmentMap.value, "EnvironmentSphereMap");
    }

    if (hasMaterial) {
      // This has to come before computeRamps, which reads the colors and the enable flags set
      // here.
      updateColorCache();
    }

      // SKIPLIGHTING we will skip most of lighting calculations
      // depending on material characteristics.
      skipLighting=false;
      boolean renderAsTexture;
      renderAsTexture = context.getDevice().isTextured();

      // Lighting is skipped when the device is unsupported, or when nothing beyond an optional
      // diffuse map is in use: no opacity, specular, bump or environment map, no specular color,
      // not wire or point mode, and any diffuse map is either rendered as a texture or has zero
      // fixed offsets.
      if ((!context.getDevice().isSupported()) ||
          ((!hasOpacityMap &&
          !hasSpecularMap &&
          !hasBumpMap &&
          !hasEnvironment &&
          !specularEnabled) &&
          ((hasDiffuseMap && (renderAsTexture || ((diffuseOffsetUFixed == 0) && (diffuseOffsetVFixed == 0)))) ||
          (!hasDiffuseMap)) &&
          (!wire.value && !point.value))) {
        skipLighting = true;
      }

      // Light ramps are only built when lighting is not skipped
      if ((!skipLighting || (Node.flag != 0)) && hasMaterial && !renderAsTexture) {
        computeRamps(context);
      }

    // A diffuse map switches to wireframeOnly and drops the material. Without one, a material
    // selects glowPass. With neither, only pointOnly is set.
    if (selfIlluminate.value) {
      if (hasDiffuseMap) {
        wireframeOnly = true;
        hasMaterial = false;
        return;
      } else if (hasMaterial) {
          glowPass = true;
          return;
        }
      pointOnly = true;
    }
  }

  protected boolean computeRamps(ShoutRenderer context) {
    int flag = Node.flag;
    int re=0, ge=0, be=0;
    float lightRed, lightGreen, lightBlue;
    // Lights are read from context.renderedObjects, and each element is cast to DirectionalLight.
    lightCountCache = context.renderedObjects.size();
    // The ramp and direction arrays are reallocated only when the light count changes, so they are
    // reused from frame to frame.
    if ((diffuseRampR == null) || (diffuseRampR.length != lightCountCache)) {
      diffuseRampR = new byte[lightCountCache][128];
      diffuseRampG = new byte[lightCountCache][128];
      diffuseRampB = new byte[lightCountCache][128];
      lightDirs = new int[lightCountCache*3];
      lightNormals = new int[lightCountCache*3];
    }

    // Colors are truncated here, so 0.8 becomes 204.
    diffuseBytes[0] = (int) (diffuseColor[0]*255);
    diffuseBytes[1] = (int) (diffuseColor[1]*255);
    diffuseBytes[2] = (int) (diffuseColor[2]*255);
    if (emissiveEnabled) {
      emissiveBytes[0] = (int) (emissiveColor[0]*255);
      emissiveBytes[1] = (int) (emissiveColor[1]*255);
      emissiveBytes[2] = (int) (emissiveColor[2]*255);
    }
    if (transparent) {
      // Alpha is rounded: an opacity of 0.5 gives 127.999, which becomes 127, and opaqueAlpha is
      // then 128.
      transparentAlpha = (int) (opacityValue*255+0.499f);
      opaqueAlpha = 255-transparentAlpha;
    }
    final int previousShininess = shininessCache;
    if (specularEnabled) {
      // Shininess is scaled to 0..128 and rounded: 0.2 gives 25.6+0.4999, which becomes 26. The
      // table is rebuilt only when this value differs from the previous one or the table is
      // missing.
      shininessCache = (int) (currentMaterial.shininess.value*128+0.4999f);
      if ((shininessTable == null) || (previousShininess != shininessCache)) {
        shininessTable = new int[128];
        if (shininessCache == 0) shininessCache = 1;
        int step = 0;
        do {
          // For exponent 1 and step 127, this is (127/127.5)*1024, which is about 1019.98 and
          // becomes 1019.
          shininessTable[step] = ((int) (((float)Math.pow((((float) step)/127.5f),shininessCache)*1024.0f)));
        } while (++step < 128);
      }
      specularBytes[0] = (int) (specularColor[0]*255+0.499f);
      specularBytes[1] = (int) (specularColor[1]*255+0.499f);
      specularBytes[2] = (int) (specularColor[2]*255+0.499f);
    }
    if (specularEnabled) {
      if ((specularRampR == null) || (specularRampR.length != lightCountCache)) {
        specularRampR = new byte[lightCountCache][257];
        specularRampG = new byte[lightCountCache][257];
        specularRampB = new byte[lightCountCache][257];
      }
    }

    int lightIndex = 0;
    int dirScratch = 0;
    int normScratch = 0;
    // With the node flag set, the first light is processed before the count check
    boolean lightLoop = flag == 0;
    while (true) {
      if (lightLoop && !(lightIndex < lightCountCache)) return true;
      lightLoop = true;
      DirectionalLight light = (DirectionalLight) context.renderedObjects.elementAt(lightIndex);
      float[] lightDirection = light.lightDirection;
      float[] color = light.color.value;
      float intensity = light.intensity.value;
      // Light color is scaled by intensity, and by the material diffuse color when a material is
      // applied, so each diffuse ramp already holds the final lit color.
      lightRed = color[0]*intensity;
      lightGreen = color[1]*intensity;
      lightBlue = color[2]*intensity;
      if (materialApplied) {
        lightRed = lightRed*diffuseColor[0];
        lightGreen = lightGreen*diffuseColor[1];
        lightBlue = lightBlue*diffuseColor[2];
      }
      if (specularEnabled) {
          // Specular color times light color and intensity, on a rounded 0..255 scale.
          re = (int) (specularColor[0]*color[0]*intensity*255+0.499f);
          ge = (int) (specularColor[1]*color[1]*intensity*255+0.499f);
          be = (int) (specularColor[2]*color[2]*intensity*255+0.499f);
      }
      // This is the negated light direction plus the +z view axis, normalized: the half vector
      // between the light and the viewer.
      lightDirScratch[0] = -lightDirection[0];
      lightDirScratch[1] = -lightDirection[1];
      lightDirScratch[2] = 1.0f-lightDirection[2];
      normalizeVector(lightDirScratch);
      // Unit components become fixed point with 14 fractional bits: 1.0 gives 16383, 0.0 gives 0
      // because the cast truncates -0.5001 toward zero, and -1.0 gives -16384.
      lightDirs[dirScratch++] = ((int) (lightDirScratch[0]*16384-1+0.4999f));
      lightDirs[dirScratch++] = ((int) (lightDirScratch[1]*16384-1+0.4999f));
      lightDirs[dirScratch++] = ((int) (lightDirScratch[2]*16384-1+0.4999f));
      lightNormals[normScratch++] = ((int) (lightDirection[0]*16384-1+0.4999f));
      lightNormals[normScratch++] = ((int) (lightDirection[1]*16384-1+0.4999f));
      lightNormals[normScratch++] = ((int) (lightDirection[2]*16384-1+0.4999f));
      int t0r=0, t0g=0, t0b=0;
      int colorIndex = 0;
      int specularIndex = 1;
      boolean normLoop = flag == 0;
      while (true) {
        if (normLoop && !(colorIndex < 128)) break;
        normLoop = true;
        // A diffuse entry is the lit color times 2*index, for 0..254. With lightRed 1.0 and index
        // 127 it stores 254, which Java's signed byte holds as -2.
        float rampPosition2 = colorIndex<<1;
        diffuseRampR[lightIndex][colorIndex] = (byte) (lightRed*rampPosition2+0.4999f);
        diffuseRampG[lightIndex][colorIndex] = (byte) (lightGreen*rampPosition2+0.4999f);
        diffuseRampB[lightIndex][colorIndex] = (byte) (lightBlue*rampPosition2+0.4999f);
        // Specular ramp holds twice the samples, odd entries from the table and even ones interpolated
        if (specularEnabled) {
          // Odd slots (1, 3, ..., 255) take the table value. The even slot just below each one
          // holds the midpoint with the previous sample, and slot 0 copies slot 1. Example: a
          // previous dr of 2048 and a current one of 4096 give ((2048>>1)+2048)>>10, which is 3.
          int dr = shininessTable[colorIndex]*re;
          int dg = shininessTable[colorIndex]*ge;
          int db = shininessTable[colorIndex]*be;
          specularRampR[lightIndex][specularIndex] = (byte) (dr>>10);
          specularRampG[lightIndex][specularIndex] = (byte) (dg>>10);
          specularRampB[lightIndex][specularIndex] = (byte) (db>>10);
          if (specularIndex == 1) {
            specularRampR[lightIndex][specularIndex-1] = specularRampR[lightIndex][specularIndex];
            specularRampG[lightIndex][specularIndex-1] = specularRampG[lightIndex][specularIndex];
            specularRampB[lightIndex][specularIndex-1] = specularRampB[lightIndex][specularIndex];
          } if (specularIndex > 1) {
            specularRampR[lightIndex][specularIndex-1] = (byte) ((((dr-t0r)>>1)+t0r)>>10);
            specularRampG[lightIndex][specularIndex-1] = (byte) ((((dg-t0g)>>1)+t0g)>>10);
            specularRampB[lightIndex][specularIndex-1] = (byte) ((((db-t0b)>>1)+t0b)>>10);
          }
          t0r = dr;
          t0g = dg;
          t0b = db;
          specularIndex+=2;
        }
        colorIndex++;
      }
      lightIndex++;
    }
  }

  private final void updateColorCache() {
    int flag = Node.flag;
    diffuseColor = currentMaterial.diffuseColor.value;
    // When selfIlluminate is set and Node.flag is zero, emissive and specular are turned off.
    // Otherwise each one is on only when Node.flag is zero and the material color has a positive
    // component.
    if (selfIlluminate.value && flag == 0) {
      emissiveEnabled = false;
      specularEnabled = false;
    } else {
      emissiveColor = currentMaterial.emissiveColor.value;
      emissiveEnabled = flag == 0 && ((emissiveColor[0] > 0.0f) || (emissiveColor[1] > 0.0f) || (emissiveColor[2] > 0.0f));
      specularColor = currentMaterial.specularColor.value;
      specularEnabled = flag == 0 && ((specularColor[0] > 0.0f) || (specularColor[1] > 0.0f) || (specularColor[2] > 0.0f));
    }
    transparency = currentMaterial.transparency.value;
    // A transparency of 0.25 gives an opacityValue of 0.75, which computeRamps turns into an alpha
    // of 191. When the material is opaque, opacityValue keeps its earlier value and only
    // transparent is cleared.
    if (transparency > 0.0f) {
      transparent = true;
      opacityValue = 1.0f - transparency;
      return;
    }
    transparent = false;
  }

  /**
   * The node is applied only when it is non-null and of the named type. The result of its applyTo,
   * which may also set fields on this appearance, becomes the matching has-map flag.
   */
  boolean loadMap(ShoutRenderer context, Node map, String mapName) {
    if ((map != null) && map.isOfType(mapName)) {
      return ((BaseMap) map).applyTo(context, this);
    }
    return false;
  }
}
