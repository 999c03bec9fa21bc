package sylalin.core.awt;

import sylalin.core.ValueArray;

/**
 * Sample read from a value table, bound to its source and position.
 */
class SampleBinding {
    float sample;
    
    int left;
    int top;
    int index;
    ValueArray table;
    int column;
    
    StateSnapshot source;
    
    /**
     * table is cleared before bind, which then needs a non-null table to read the sample.
     */
    SampleBinding(
            StateSnapshot source,
            int left,
            int top,
            ValueArray table,
            int column,
            int index) {
        this.table = null;
        this.column = 0;
        
        bind(source, left, top, table, column, index);
    }
    
    void bind(
            StateSnapshot source,
            int left,
            int top,
            ValueArray table,
            int column,
            int index) {
        this.source = source;
        this.left = left;
        this.top = top;
        this.table = table;
        this.column = column;
        this.index = index;
        
        // The sample is read once, at bind time, from column; index plays no part in the read.
        // Later table changes are not seen until bind runs again.
        this.sample = this.table.getValue(this.column);
    }
}
