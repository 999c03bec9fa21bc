package sylalin.core.awt;

import sylalin.core.ValueArray;

/**
 * The super class of all processors loaded by class name.
 *
 */

public abstract class Processor {

    protected AbstractRenderer target;

    public Processor()
    {
    }

    /**
     * ProcessorRegistry calls this right after creating an instance, passing its device, which is
     * null if setDevice was never called.
     */
    public void setTarget(AbstractRenderer renderer)
    {
        target = renderer;
    }


    protected abstract void setMode(int mode);
    public abstract int process(ValueArray array, int mode);
    public abstract int processBuffer(ValueArray array, int indices[], int count, int mode);

}
