package sylalin.core;

/**
 *  Holder for a byte buffer.
 *
 */

public class BinaryBuffer {

  /** Underlying byte storage. */
  private byte[] data;

  /** Whether updated recently. */
  public boolean dirty=false;

  /** Returns the buffer. */
  public byte[] getData() {

    // Returns the stored array itself, so changes to it show here.
    return data;
  }

  /** Sets the buffer. */
  public void setData(byte[] newArray) {

    // Does not set dirty.
    data = newArray;
  }
}
