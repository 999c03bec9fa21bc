package sylalin.core.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import sylalin.core.BaseAppearance;
import sylalin.core.Material;
import sylalin.core.MultiAppearance;
import sylalin.core.PostRenderEffect;
import sylalin.core.ShoutDefaults;
import sylalin.core.TextureMap;
import sylalin.core.ValueArray;
import sylalin.math.MatUtil;

public abstract class AbstractRenderer {
  
  protected ShoutDefaults context;
  
  /**
   * Holds the culling state.
   */
  protected boolean cullEnabled = false;
  
  /**
   * Holds the camera's distance from the screen.
   */
  protected float cameraDistance = 5f;
  
  /**
   * Holds the width of the rendered image.
   */
  public int width;
  
  
  public int height;
  
  
  public int pixelCount;
  
  private float[] buffer;
  
  /**
   * Appends a processor to the stage array.
   *
   * @param p the processor
   * @return the index of the new stage in the stage array.
   */
  public int addEffect(ProcessorRegistry p) {
    // The array grows by exactly one slot per call. The returned index is what drawPrimitive and
    // drawIndexed take as their stage index.
    int result = stages.length;
    ProcessorRegistry[] newEffects = new ProcessorRegistry[result+1];
    System.arraycopy(stages, 0, newEffects, 0, result);
    stages = newEffects;
    stages[result] = p;
    return result;
  }
  
  public abstract void render(TextureMap root, boolean picking);
  
  public void setCullEnabled(boolean b) {
    cullEnabled = b;
  }
  
  public boolean isReady() {
    return true;
  }
  
  public void updateState(boolean initialized, boolean visible) {
  }
  
  public void setCameraDistance(float f) {
    cameraDistance = f;
  }
  
  public float getNearPlane() {
    return nearPlane;
  }
  
  public void setComponent(Component c) {
    component = c;
  }
  
  public Component getComponent() {
    return component;
  }
  
  public abstract void setRenderMode(int mode);
  
  public void reset() {
  }
  
	public void setActive(boolean b) {
    active = b;
  }
  
  public boolean getActive() {
    return active;
  }
  
	public abstract boolean isOpaque();

	private void setPerspective(
    float fovX, float fovY, float zNear, float zFar
	) {
		
		// compute remaining parameter
		float a = zFar / (zFar - zNear);
		
		// load matrix
		float[] matrix = projectionMatrix;
		
		// With fovX = PI/2, tan(PI/4) is 1, so this entry is 1. Narrower angles give larger
		// values.
		matrix[0] = 1f / (float)Math.tan(fovX*0.5f);
		matrix[5] = 1f / (float)Math.tan(fovY*0.5f);
		// With zNear 1 and zFar 101, a is 101/100 = 1.01, so entry 14 becomes -1.01.
		matrix[10] = a;
		matrix[11] = 1f;
		matrix[14] = -zNear * a;
		matrix[15] = 0f;
	}
	
  public boolean isSupported() {
    return true;
  }
  
  float offsetX;
  
  float offsetY;
  
  private boolean busy;

  /**
   * This array is final and is handed out by reference from getProjectionMatrix, so holders see
   * every later setNearFar. copyFrom copies its values rather than sharing it.
   */
  private final float projectionMatrix[] = new float[] {
    1, 0, 0, 0, 
    0, 1, 0, 0, 
    0, 0, 1, 0, 
    0, 0, 0, 1};

  float nearPlane = 0;
  
  float farPlane = 1;
  
  float lod;

  int lodLevel;
  
  Component component;
  
  Graphics graphics;
  
  ProcessorRegistry[] stages = new ProcessorRegistry[0];
    
	public int clearColor = 0xff000000; // black
  
  private final static int BATCH_SIZE = 100;
  
  private SampleBinding[] batches = new SampleBinding[0];
  
  private int batchCount = 0;
  
  private float[] batchDepths = new float[0];
  
  int[] batchIndices = new int[0];
  
  int indexCount = 0;
  
  /**
   * PostRenderEffects added to this renderer.
   */
  Vector postEffects = new Vector();
  
  static boolean verbose;
  
  private void addBatch(StateSnapshot source, int stage, int processor, ValueArray table, int element, int mode) {
    // batches and batchDepths always grow together by BATCH_SIZE, so one index addresses a sample
    // and its depth.
    if (batchCount >= batches.length) {
      SampleBinding[] newBatches = new SampleBinding[batchCount+BATCH_SIZE];
      System.arraycopy(batches, 0, newBatches, 0, batches.length);
      batches = newBatches;
      float[] newBatchDepths = new float[batchCount+BATCH_SIZE];
      System.arraycopy(batchDepths, 0, newBatchDepths, 0, batchDepths.length);
      batchDepths = newBatchDepths;
    }
    // allocate a sample
    SampleBinding sample = batches[batchCount];
    // SampleBinding objects are kept between flushes and rebound, so slots at or past batchCount
    // can hold data from an earlier frame.
    if (sample == null) {
      sample = batches[batchCount] = new SampleBinding(source, stage, processor, table, element, mode);
      if (verbose) {
        sample.bind(source, stage, processor, table, element, mode);
      }
    } else {
      sample.bind(source, stage, processor, table, element, mode);
    }
    // set batch depths
    batchDepths[batchCount++] = sample.depth;
  }

  /**
   * Sorts the queued batches by depth and draws them, one call per run of
   * batches that share source, processor and table.
   */
  protected void flushBatches() {
    // An empty queue returns before busy is touched.
    int i = batchCount;
    if (i == 0) {
      return;
    }
    // While busy, drawPrimitive and drawIndexed draw at once instead of queueing, so the draws
    // made here never add to the queue being walked.
    busy = true;
    // sort depth sorted batches
    MatUtil.sort(batchDepths, batches, 0, i);
    // start sorted flush
    --i;
    // The run state is seeded from the last entry, which the loop visits first, so the first pass
    // never closes a run. This means s is set before drawIndexed in the loop uses it.
    StateSnapshot sourceState = batches[i].source;
    int processor = batches[i].processor;
    ValueArray table = batches[i].table;
    // index list
    SampleBinding s = null;
    // ensure index array size
    if (batchIndices.length < batchCount) {
      // The index list only ever grows. batchCount entries are enough because no run can be longer
      // than the whole queue.
      batchIndices = new int[batchCount];
    }
    indexCount = 0;
    // traverse level system
    for (i=batchCount; --i>=0 || verbose;) {
      // grab sample
      SampleBinding sample = i >= 0 ? batches[i] : s;
      // check if processor state has changed
      if (sample.source != sourceState || sample.processor != processor || sample.table != table) {
        // restore
        if (sourceState != null) {
          sourceState.restore(this);
        }
        drawIndexed(s.stage, processor, table, batchIndices, indexCount, s.mode, s.source);
        // reset
        sourceState = sample.source;
        processor = sample.processor;
        table = sample.table;
        indexCount = 0;
      }
      // append to list
      batchIndices[indexCount++] = sample.element;
      // next
      s = sample;
    }
    if (s.source != null) {
      s.source.restore(this);
    }
    drawIndexed(s.stage, s.processor, s.table, batchIndices, indexCount, s.mode, s.source);
    // The queue is emptied so the next frame starts with no batches.
    batchCount = 0;
    busy = false;
  }

  public AbstractRenderer() {}
  
  protected abstract boolean prepare(boolean picking);

  boolean dirty;
  
  boolean active;
  
  int renderState = 0;
  
  Random random = new Random();
  
  public void setWidth(int i) {
    width = i;
  }
  
  public int getWidth() {
    return width;
  }
  
  public void copyMatrix(float[] m2x2) {
    // Exactly 9 values are copied, so the argument needs at least 9 elements.
    System.arraycopy(m2x2, 0, matrix3, 0, 9);
  }
  
  public void applyMatrix(float[] m4x4) { 
  }
  
  public void applyAppearance(MultiAppearance app) {  
  }

  public void setMaterial(Material material, boolean doLighting, boolean doTransparency) {
    this.material = material;
    lighting = doLighting;
    transparency = doTransparency;
  }

  /**
   * Draws through the given stage, or, when bit 0x400 of mode is set and no
   * flush is running, queues one batch per table element for depth sorting.
   */
  public int drawPrimitive(int stage, int processor, ValueArray table, int mode, StateSnapshot source) {
    // Bit 0x0400 of mode asks for depth-sorted batching. Queued calls return -1; direct calls
    // return the stage's result.
    if (busy || (mode & 0x0400) == 0) {
      return stages[stage].process(processor, table, mode);
    } else {
      // One batch is queued per table element, each keyed by its element number. An empty
      // table queues nothing.
      for (int i = 0, j= table.size(); (verbose && i == 0) || i<j; ++i) {
        addBatch(source, stage, processor, table, i, mode);
      }
    }
    return -1;
  }
  
  public int getPixelCount() {
    return pixelCount;
  }

  /**
   * Draws the listed elements through the given stage, or, when bit 0x400 of
   * mode is set and no flush is running, queues one batch per listed element.
   */
  public int drawIndexed(int stage, int processor, ValueArray table, int indices[], int n, int mode, StateSnapshot source) {
    if (busy || (mode & 0x0400) == 0) {
      return stages[stage].processBuffer(processor, table, indices, n, mode);
    } else {
      // note indices
      for (int i = 0, j= n; (verbose && i == 0) || i<j; ++i) {
        // add to batches
        addBatch(source, stage, processor, table, indices[i], mode);
      }
    }
    return -1;
  }
  
  public void updateVisibility(boolean[] visible, TextureMap[] children, boolean picking) {
  }
  
  /**
   * Sets the renderer's offsets.
   *
   * @param x a <code>float</code> offset in the x dimension
   * @param y a <code>float</code> offset in the y dimension
   */
	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}

  public abstract boolean isValid();

  public abstract String getName();
  
  /**
   * Entries 10, 11 and 14 are negated after setPerspective. For zNear 1 and zFar 101 they end as
   * -1.01, -1 and 1.01.
   */
  public void setNearFar(float fovX, float fovY, float zNear, float zFar) {
    nearPlane = zNear;
    farPlane = zFar;
    setPerspective(fovX, fovY, zNear, zFar);
    // negate the depth terms
    projectionMatrix[10] = -projectionMatrix[10];
    projectionMatrix[11] = -projectionMatrix[11];
    projectionMatrix[14] = -projectionMatrix[14];
  }
	
	/**
	 * Returns the camera's projection matrix.
	 */
	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}
  
  /**
   * Draws what CubeMapApplier set up; the OpenGL device draws its panorama, the software device
   * has drawn straight into its frame.
   */
  public void flush() {
  }

  public void addPostEffect(PostRenderEffect effect) {
    postEffects.addElement(effect);
  }
  
  public void setHeight(int i) {
    height = i;
  }
  
  public int getHeight() {
    return height;
  }

  public abstract boolean isShadowed();
  
  public boolean isClipped() {
    return false;
  }
  
  public boolean lighting;
  
  public boolean transparency;
  
  public boolean smooth = true;
  
  public boolean needsUpdate() {
    return false;
  }
  
  public Material material = null;
  
  public void setAppearance(BaseAppearance appearance, boolean lighting, boolean transparent, boolean smooth) {
    // store appearance for drawing
    this.appearance = appearance;
    // set global/local data
    this.lighting = lighting;
    this.transparency = transparent;
    this.smooth = smooth;
  }
  
  public TextureMap texture = null;
  
  public abstract boolean isTextured();

  /**
   * Stores the context and checks the key held in its strings against the
   * date, host and path; failures are counted in <code>counts[4]</code>.
   */
  public void validate(ShoutDefaults fields) {
    // The context is stored before the try, so it is set even when the check throws.
    this.context = fields;
    try {
      Calendar cal = Calendar.getInstance();
      // A line shorter than 7 characters throws here, and the failure is counted by the catch
      // below.
      String country = fields.copyrightLines[5].substring(0, 7).toLowerCase();
      String host = fields.copyrightLines[2];
      String licKey = fields.copyrightLines[1], imagePath = fields.copyrightLines[0];
      String domain = host;
      boolean master = true;
      // strip the protocol
      if (domain.startsWith("http://")) {
        domain = domain.substring(7);
      } else if (domain.startsWith("//")) {
        domain = domain.substring(2);
      }
      // path part of the address
      String context = "";
      int firstHost, lastHost;
      // A slash at position 0 is not taken as the start of a path.
      if ((firstHost = domain.indexOf("/"))>0) {
        context = domain.substring(firstHost);
      }
      // The domain becomes the text between the first and second dots, so "a.b.c/d" gives "b".
      // With fewer than two dots, master is cleared.
      if ((firstHost = domain.indexOf("."))>0 && (lastHost = domain.indexOf(".", firstHost+1))>0) {
        domain = domain.substring(firstHost+1, lastHost);
      } else {
        master = false;
      }
      String base = imagePath.substring(7);
      int checksum = 0;
      char[] countryChars = country.toCharArray();
      for (int i = 0; i < countryChars.length; ++i) {
        checksum += countryChars[i];
      }
      char[] licChars = licKey.toCharArray();
      for (int i = 0; i < licChars.length; ++i) {
        checksum += licChars[i];
      }
      // The result is always 0 to 35. For example, a character sum of 100 with a key of length 10
      // gives (28 + 10) % 36 = 2.
      checksum = (checksum % 36 + licKey.length()) % 36;
      // alphabet: A-Z followed by 0-9
      char[] chars = new char[36];
      for (int i = 0; i < 36; ++i) {
        if (i<36-10) {
          chars[i] = (char)(i+'A');
        } else {
          chars[i] = (char)(i-36+10+'0');
        }
      }
      // alphabet rotated by the checksum
      int[] shifts = new int[36];
      // With a checksum of 2, shifts[0] holds 'C' and the last two entries hold 'A' and 'B'.
      for (int i = 0; i < 36; ++i) {
        if (i+checksum<36) {
          shifts[i] = chars[i+checksum];
        } else {
          shifts[i] = chars[i+checksum-36];
        }
      }
      // decode with a move-to-front table; characters outside the alphabet use entry 0
      String keyChars = "";
      char[] baseChars = base.toCharArray();
      for (int i = 0; i < baseChars.length; ++i) {
        char t = baseChars[i];
        int found = 0;
        for (int j = 0; j < 36; ++j) {
          if (t == chars[j]) {
            found = j;
            break;
          }
        }
        // The decoded character is moved to the front, so repeated input characters can decode to
        // different outputs.
        keyChars = keyChars + (char)shifts[found];
        int s = shifts[found];
        for (int k = found; k > 0; --k) {
          shifts[k] = shifts[k-1];
        }
        shifts[0] = s;
      }
      // parse segments
      int i = 0;
      // The key holds 15 characters, or 19 when the type is 0 or less. A shorter key, or a
      // non-digit where a number is parsed, throws and is counted by the catch.
      int licenseType = Integer.parseInt(keyChars.substring(i, i+1));
      i++;
      int expType = 0;
      if (licenseType<=0) {
        expType = Integer.parseInt(keyChars.substring(i, i+4));
        i+=4;
      }
      String gibberish = keyChars.substring(i, i+1);
      i++;
      int hostCheck = Integer.parseInt(keyChars.substring(i, i+3));
      i+=3;
      int fileCheck = Integer.parseInt(keyChars.substring(i, i+4));
      i+=4;
      String gibberish2 = keyChars.substring(i, i+2);
      i+=2;
      int splitCheck = Integer.parseInt(keyChars.substring(i, i+1));
      i++;
      // The two digits here come before the two taken earlier, so "12" followed by "34" gives
      // 1234.
      int date = Integer.parseInt(keyChars.substring(i, i+2) + gibberish2);
      i+=2;
      String gibberish3 = keyChars.substring(i, i+1);
      i++;
      // verify keys
      boolean invalid = false;
      // The key fails once the current year passes the date, or, in that same year, once the day
      // of the year reaches hostCheck.
      if (cal.get(Calendar.YEAR)>=date) {
        if (cal.get(Calendar.YEAR)>date) {
          invalid = true;
        } else if (cal.get(Calendar.DAY_OF_YEAR)>=hostCheck) {
          invalid = true;
        }
      }
      if (fields.copyrightLines[3].length()!=0 && !fields.copyrightLines[3].equalsIgnoreCase("localhost") && !fields.copyrightLines[3].equals("127.0.0.1")) {
        if (!master) {
          invalid = true;
        }
        if (!invalid) {
          // checksum of the domain name
          int hostSum = 0;
          char[] domainChars = domain.toCharArray();
          for (int k = 0; k < domainChars.length; ++k) {
            // Shifts repeat as 0, 1, 2, so "ab" sums to 97 + (98 << 1) = 293. An empty domain, as
            // from "a..b", throws below and is counted by the catch.
            hostSum += domainChars[k] << k % 3;
          }
          // Each end character maps to a capital letter through % 26 + 65, so 'b' (98) gives 'U'.
          if (fileCheck != hostSum % 10000
              || gibberish.charAt(0) != (char)(domainChars[0] % 26 + 65)
              || gibberish3.charAt(0) != (char)(domainChars[domainChars.length-1] % 26 + 65)) {
            invalid = true;
          }
          if (!invalid && licenseType<=0) {
            // checksum of the path, slashes skipped
            int pathSum = 0;
            char[] pathChars = context.toCharArray();
            // Slashes are skipped but still advance k, so the 1/2 weighting follows each
            // character's position in the full path.
            for (int k = 0; k < pathChars.length; ++k) {
              if (pathChars[k] != '/') {
                pathSum += pathChars[k] << k % 2;
              }
            }
            pathSum %= 10000;
            if (pathSum != expType) {
              invalid = true;
            }
          }
        }
      }
      // process mode
      if (invalid) {
        // A failure adds one to counts[4]. A passing key with a positive splitCheck sets counts[5]
        // to 1.
        fields.counts[4]++;
      } else if (splitCheck>0) {
        fields.counts[5] = 1;
      }
    } catch (Exception e) {
      // Any exception counts as two failures. The inner try keeps a null or too-short counts array
      // from escaping.
      try {
        fields.counts[4]++;
        fields.counts[4]++;
      } catch (Exception e2) {
      }
    }
    // buffer stays null until the first call (or a copyFrom from such a renderer), so that first
    // call adds one more to counts[4].
    if (buffer==null) {
      buffer = new float[0];
      fields.counts[4]++;
    }
  }
  
  public boolean repeatS = true;
  
  public boolean repeatT = true;
  
  public boolean bilinear = false;

  public float offsetU = 0;
  
  public float offsetV = 0;

  public void setDirty(boolean b) {
    
    dirty = b;
  
  }

  public boolean getDirty() {
  
    return dirty;
  
  }
  
  public final float matrix3[] = new float[9];
  
  public abstract boolean isLit();
  
  public BaseAppearance appearance = null;

  public void setTexture(TextureMap map, boolean repeatS, boolean repeatT, float offsetU, float offsetV, boolean bilinear) {
    texture = map;
    this.repeatS = repeatS;
    this.repeatT = repeatT;
    this.offsetU = offsetU;
    this.offsetV = offsetV;
    this.bilinear = bilinear;
  }

  public int getLodLevel() {
  
    return lodLevel;
  
  }

  public float getFarPlane() {
  
    return farPlane;
  
  }
  
  /**
   * buffer, postEffects, random, context and texture end up shared with value, while the projection
   * matrix is copied. Stages, material, appearance, width, height and bilinear are left as they
   * were.
   */
  public void copyFrom(AbstractRenderer value) {
    active = value.active;
    dirty = value.dirty;
    this.offsetX = value.offsetX;
    this.offsetY = value.offsetY;
    this.cullEnabled = value.cullEnabled;
    cameraDistance = value.cameraDistance;
    context = value.context;
    farPlane = value.farPlane;
    lod = value.lod;
    buffer = value.buffer;
    lodLevel = value.lodLevel;
    renderState = value.renderState;
    nearPlane = value.nearPlane;
    postEffects = value.postEffects;
    System.arraycopy(value.projectionMatrix, 0, projectionMatrix, 0, 16); 
    clearColor = value.clearColor;
    texture = value.texture;
    repeatS = value.repeatS;
    repeatT = value.repeatT;
    offsetU = value.offsetU;
    offsetV = value.offsetV;
    random = value.random;
  }

  public ProcessorRegistry getEffect(int chan) {
    // Any index outside the stage array yields null rather than throwing.
    return (chan>-1 && chan<stages.length? stages[chan]: null);
  }
  
  public float getLod() {
    return lod;
  }

  public void setLod(float lod, int lodLevel) {
    this.lod = lod;
    this.lodLevel = lodLevel;
  }

  public void dispose() {
  }

}
