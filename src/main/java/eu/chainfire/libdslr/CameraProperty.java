/*
 * Mutable record of one camera property: its id, current value, type, text, option list and raw
 * bytes, starting with value -1 and an empty raw buffer.
 */
package eu.chainfire.libdslr;

public final class CameraProperty {

    final EosCamera owner;

    public PropertyType type = PropertyType.UNKNOWN;
    public boolean visible = true;

    public long id = 0;
    public long value = -1;

    public String text = "";
    public long[] options = new long[0];

    public boolean dirty = false;

    public ByteData raw;
    public ByteData[] rawOptions = new ByteData[0];

    public CameraProperty(EosCamera owner, Long id) {
        this.owner = owner;
        raw = new ByteData(owner);
        // The Long id is unboxed here, so passing a null id throws NullPointerException.
        this.id = id;
    }

}
