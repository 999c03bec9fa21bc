package sylalin.core;

/**
 * FractionRemapper lets you take an output fraction
 * and remap it evenly across a subportion of its
 * values. This can be used in conjuction with
 * KeyframeInterpolators to generate a time remapping
 * effect.
 */
public class FractionRemapper extends Node implements FieldObserver {

    public final FloatField inFraction = new FloatField(this, "inFraction", 0, 0f);

    public final FloatField timeScale = new FloatField(this, "timeScale", 0, 1f);

    public final FloatField startKey = new FloatField(this, "startKey", 0, 0f);

    public final FloatField endKey = new FloatField(this, "endKey", 0, 1f);

    public final BooleanField isPunchedIn = new BooleanField(this, "isPunchedIn", 0, false);

    public final FloatField outFraction = new FloatField(this, "outFraction", 0, 0f);

    /**
     * Worked example for fill mode: startKey 2, endKey 6 and timeScale 10 give punchIn 0.2 and
     * punchOut 0.6. An input of 0.5 maps to 0.2 + 0.5 * 0.4 = 0.4.
     */
    public void remapFraction() {

        // NOTE don't have to check inFraction here since it's
        // the only input field observed.

        float frac = inFraction.getValue();

        // ignore input outside [0, 1]

        if (frac < 0f || frac > 1f) {
            return;
        }

        // if not "punched in", fill endpoints.
        // NOTE does NOT handle reverse: end < start! 
 
        if (!isPunchedIn.getValue()) {

            // the punch-in times are relative to a master time scale
 
            float punchIn  = startKey.getValue() / timeScale.getValue();
            float punchOut = endKey.getValue()   / timeScale.getValue();

            // map the fraction linearly into (punchIn, punchOut)
            
            outFraction.setValue(punchIn + frac * (punchOut - punchIn));
        }

        // if "punched in", keep only values in (start, end) range
        // NOTE does NOT handle reverse: end < start. Could allow
        // but then we'd pass values in TWO ranges...

        else {
            
            // as above with fill mode, make times relative to global time scale
            float punchIn  = startKey.getValue() / timeScale.getValue();
            float punchOut = endKey.getValue()   / timeScale.getValue();

            // copy in the range, otherwise leave the output unchanged
            
            if (frac >= punchIn && frac <= punchOut) {
                // With that same range, an input of 0.5 passes through as 0.5. An input of 0.7
                // leaves outFraction at its previous value.
                outFraction.setValue(frac);
            }
        }
    }

    public FractionRemapper() {
        // Only inFraction is observed, so changes to startKey, endKey, timeScale or isPunchedIn
        // take effect on the next inFraction change.
        inFraction.addFieldObserver(this, null);
    }

    // FieldObserver interface

    public void onFieldChange(Field field, Object context) {
        if (field == inFraction) {
            remapFraction();
        }
    }

    protected void finalize() throws Throwable {
        inFraction.removeFieldObserver(this);
        super.finalize();
    }

}
