/*
 * Abstract OutputStream base that also implements ByteCountListener and holds the AsyncOperation
 * it works for; concrete subclasses must supply write(int).
 */
package eu.chainfire.libdslr;

import java.io.OutputStream;

abstract class BufferStreamBase extends OutputStream implements ByteCountListener {
    final AsyncOperation operation;

    BufferStreamBase(AsyncOperation task) {
        operation = task;
    }

    BufferStreamBase(AsyncOperation task, byte marker) {
        this(task);
    }
}
