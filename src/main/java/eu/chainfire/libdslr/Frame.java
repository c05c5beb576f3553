/*
 * Holds one live-view frame: the image as a bitmap plus a view into the raw buffer, the sizes,
 * tone tables, focus areas, display region and orientation, all filled in by FrameParser. The raw
 * buffer and tone arrays come from the owner's pools; release() returns them and clears the
 * references, and finalize() calls release() as a fallback.
 */
package eu.chainfire.libdslr;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class Frame {

    final EosCamera owner;

    public long startTime = 0; // Frame start time
    public long syncId = 0; // The sync ID
    public ImageFormat format = ImageFormat.None;
    /**
     * Points at the whole received buffer rather than a copy; dataOffset and dataLength mark where
     * the image payload sits inside it.
     */
    public byte[] data = null;
    public int dataOffset = 0;
    public int dataLength = 0;
    /**
     * A value of -1 in these size fields means no matching record set it.
     */
    public int width = -1;
    public int height = -1;
    public boolean subsampled = false;
    public int sensorWidth = -1;
    public int sensorHeight = -1;
    /**
     * Overwritten with the first value of the exposure record; stays 1 if no such record arrives.
     */
    public int exposure = 1;
    public int previewWidth = -1;
    public int previewHeight = -1;
    public int outputWidth = -1;
    public int outputHeight = -1;
    /**
     * Each array is taken from the owner's object-buffer pool, and 256 entries are filled from a
     * tone record; either all four are set or all four are null.
     */
    public long[] toneRed = null;
    public long[] toneGreen = null;
    public long[] toneBlue = null;
    public long[] toneAlpha = null;
    /**
     * Comes from the value of camera property 53690 when the frame is parsed, or -1 when that
     * property is absent.
     */
    public int index = -1;
    /**
     * The same Rect object as the chosen entry in focusAreas, not a copy.
     */
    public Rect focusArea = null;
    public FocusArea[] focusAreas = null;
    public FocusType focusType = FocusType.None;
    public FocusState focusState = FocusState.None;
    public boolean hasInfo = false;
    /**
     * Valid only when hasInfo is true.
     */
    public int regionX = 0;
    public int regionY = 0;
    public int regionWidth = 0;
    public int regionHeight = 0;
    public boolean hasOrientation = false;
    public Orientation orientation = Orientation.Landscape;
    public int angleX = 0;
    public int angleY = 0;
    /**
     * Owned buffer that release() returns to the owner; data refers to the same array, so it is
     * only cleared.
     */
    public byte[] rawData = null;
    public Bitmap bitmap = null;

    public Frame(EosCamera owner, long startTime, long syncId, int sensorWidth, int sensorHeight, int index) {
        this.owner = owner;
        this.startTime = startTime;
        this.syncId = syncId;
        this.sensorWidth = sensorWidth;
        this.sensorHeight = sensorHeight;
        this.index = index;
    }

    /**
     * Return the buffers of this frame to the owner and drop the references
     */
    public final void release() {
        // After one call every array field is null, so a second call, for example from finalize,
        // passes nulls to the owner.
        owner.releaseFrameBuffer(rawData);
        owner.releaseObjectBuffer(toneRed);
        owner.releaseObjectBuffer(toneGreen);
        owner.releaseObjectBuffer(toneBlue);
        owner.releaseObjectBuffer(toneAlpha);
        data = null;
        rawData = null;
        toneRed = null;
        toneGreen = null;
        toneBlue = null;
        toneAlpha = null;
    }

    @Override
    protected final void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
