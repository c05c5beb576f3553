package eu.chainfire.libdslr;

/**
 * One custom function entry made up of a group, an index within it, and its values.
 */
public final class ValueList {

    final EosCamera owner;

    public int group = 0;
    public int index = 0;
    public long values[] = null;

    /**
     * Construct and fill in internals (a custom function entry: its group, index and values)
     *
     * @param owner
     * @param group
     * @param index
     * @param values
     */
    public ValueList(EosCamera owner, int group, int index, long[] values) {
        this.owner = owner;
        this.group = group;
        this.index = index;
        setValues(values);
    }

    /**
     * Copy values
     *
     * @param values Values to set / clear
     */
    public final void setValues(long[] values) {
        if (values == null) {
            this.values = null;
        } else {
            this.values = new long[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }
    }

}
