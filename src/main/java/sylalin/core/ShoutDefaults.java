package sylalin.core;

/**
 *  Holds default values.
 *
 */

public class ShoutDefaults {

  public float scale;
  // SylaLin default values
  public java.awt.Color defaultColor;
  public String label;
  public String[] copyrightLines;
  
  public int[] counts;
  public int[] indices;
  
  
  public ShoutDefaults() {
    // Seven zeroed counts. indices and label stay null, and scale stays 0.
    counts  = new int[7];

    defaultColor = new java.awt.Color(255, 151, 15);
 
    // Six lines in this order.
    copyrightLines = new String[] {
      "",
      "",
      "",
      "",
      "",
      "SylaLin \u00A92000" 
    }; 
  }
}
