/*
 * Runs one camera transaction in the background, streams its data into this operation's output and
 * copies progress into server.pendingResult.
 */
package eu.chainfire.libdslr;

final class FrameGrabTask extends AsyncOperation {
    final PtpIpServer server;
    
    FrameGrabTask(PtpIpServer server) {
        super();
        this.server = server;
    }

    @Override
    protected final Object runInBackground(Object... params) {
        return server.camera.transact(
            0x9153,
            new long[] { 0x00100000 },
            null,
            0,
            0x00100000,
            0x00100000,
            null, 0, getOutput(),
            null, -1
        );
    }

    @Override
    protected final void onProgress(long progress) {
        server.pendingResult = (int)progress;
    }

    @Override
    protected final boolean isSuccess(Object result) {
        // Requires a positive result: zero counts as failure here, unlike ChunkReadTask, which
        // accepts zero.
        return ((Integer)result) > 0;
    }
}
