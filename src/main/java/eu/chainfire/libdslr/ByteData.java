/*
 * Wraps a byte array for a camera owner; the raw constructor copies its input element by element,
 * so later changes to the caller's array do not show here.
 */
package eu.chainfire.libdslr;

public final class ByteData {

    final EosCamera owner;

    public byte[] bytes;

    public ByteData(EosCamera owner) {
        this.owner = owner;
        this.bytes = new byte[0];
    }

    public ByteData(EosCamera owner, byte[] raw) {
        this.owner = owner;
        // A null input gives an empty array, so bytes is never null after construction.
        if (raw == null) {
            this.bytes = new byte[0];
        } else {
            this.bytes = new byte[raw.length];
            for(int i = 0; i < raw.length; i++) {
                this.bytes[i] = raw[i];
            }
        }
    }

}
