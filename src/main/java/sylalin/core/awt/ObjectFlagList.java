/*
 * Keeps parallel arrays of ValueArray lists and boolean flags, with the constructor seeding the
 * first entry. Each add grows both arrays by one slot and sets the new flag true.
 */
package sylalin.core.awt;

import sylalin.core.ValueArray;

class ObjectFlagList {

    ValueArray items[];
    boolean flags[];

    ObjectFlagList(ValueArray list)
    {
        items = new ValueArray[1];
        flags = new boolean[1];
        items[0] = list;
        flags[0] = true;
    }

    protected void add(ValueArray list)
    {
        // Both arrays are reallocated on every add, so n adds copy on the order of n² elements in
        // total.
        int len = items.length;
        ValueArray list2[] = new ValueArray[len+1];
        System.arraycopy(items, 0, list2, 0, len);
        items = list2;
        items[len] = list;

        len = flags.length;
        boolean flags2[] = new boolean[len+1];
        System.arraycopy(flags, 0, flags2, 0, len);
        flags = flags2;
        flags[len] = true;
    }

}
