package sylalin.core.awt;

import sylalin.core.ValueArray;

/**
 * One queued draw of a table element, with the element's depth, the stage and processor that
 * draw it, and the state to restore first.
 */
class SampleBinding {
    float depth;
    
    int stage;
    int processor;
    int mode;
    ValueArray table;
    int element;
    
    StateSnapshot source;
    
    /**
     * table is cleared before bind, which then needs a non-null table to read the sample.
     */
    SampleBinding(
            StateSnapshot source,
            int stage,
            int processor,
            ValueArray table,
            int element,
            int mode) {
        this.table = null;
        this.element = 0;
        
        bind(source, stage, processor, table, element, mode);
    }
    
    void bind(
            StateSnapshot source,
            int stage,
            int processor,
            ValueArray table,
            int element,
            int mode) {
        this.source = source;
        this.stage = stage;
        this.processor = processor;
        this.table = table;
        this.element = element;
        this.mode = mode;
        
        // The depth is read once, at bind time, from element; mode plays no part in the read.
        // Later table changes are not seen until bind runs again.
        this.depth = this.table.getValue(this.element);
    }
}
