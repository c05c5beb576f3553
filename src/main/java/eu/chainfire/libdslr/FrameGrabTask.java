package eu.chainfire.libdslr;

final class FrameGrabTask extends AsyncOperation {
    final PtpIpServer owner0;
    
    FrameGrabTask(PtpIpServer o) {
        super();
        owner0 = o;
    }

    @Override
    protected final Object runInBackground(Object... params) {
        return owner0.camera.transact(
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
        owner0.pendingResult = (int)progress;
    }

    @Override
    protected final boolean isSuccess(Object result) {
        return ((Integer)result) > 0;
    }
}
