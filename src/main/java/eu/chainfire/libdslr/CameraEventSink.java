/*
 * Declares three per-device callbacks, each taking a device id: transfer start, transfer progress
 * as total and done counts, and transfer end.
 */
package eu.chainfire.libdslr;

public interface CameraEventSink {
    public void onTransferDone(int deviceId);
    public void onTransferProgress(int deviceId, int total, int done);
    public void onTransferStart(int deviceId, int total, String text);
}
