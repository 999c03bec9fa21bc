package sylalin.core;

/**
 * This class contains attributes describing the current loading status.
 * <p>
 * List of fields: <br>
 * fraction_loaded: part of the scene already loaded, type: float, default: 0 <br>
 * message: textual message describing the progress, type: string, default: ""
 */
public class LoadingInfo extends Node {

    /* --------------------------------------------
          FIELDS
         -------------------------------------------*/

    public final FloatField fractionLoaded = new FloatField(this, "fraction_loaded", 29, 0);
    /**
     * Starts as an empty string, while fraction_loaded starts at 0, so a new node reports no
     * progress.
     */
    public final StringField message = new StringField(this, "message", 0, "");

    /**
     * Constructor
     */
    public LoadingInfo() {
    }

}
