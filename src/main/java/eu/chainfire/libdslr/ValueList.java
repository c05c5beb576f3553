package eu.chainfire.libdslr;

public final class ValueList {

    final EosCamera owner;

    public int minValue = 0;
    public int maxValue = 0;
    public long values[] = null;

    /**
     * Construct and fill in internals
     *
     * @param owner
     * @param minValue
     * @param maxValue
     * @param values
     */
    public ValueList(EosCamera owner, int minValue, int maxValue, long[] values) {
        this.owner = owner;
        this.minValue = minValue;
        this.maxValue = maxValue;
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
