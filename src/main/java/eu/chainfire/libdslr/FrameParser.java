/*
 * Parses one live-view frame from a stream of records into a Frame, usually run on its own thread.
 * Each record starts with a 32-bit length, counting its own 8-byte header, and a 32-bit type;
 * known types fill Frame fields or call the owner's decoders, and unknown types are skipped. pos
 * tracks bytes consumed so that image offsets index into the same rawData array. On success it
 * saves the focus state on the owner and hands the frame to the listener or to results[0]; on
 * IOException it returns the raw buffer instead. The owner's commandLock is released on every
 * exit.
 */
package eu.chainfire.libdslr;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

final class FrameParser implements Runnable {

    final EosCamera owner;
    private final long syncId;
    private final byte[] data;
    private final InputStream stream;
    private final FrameCallback listener;
    private final Frame[] results;

    FrameParser(EosCamera owner, long syncId, byte[] rawData, InputStream ms, FrameCallback listener, Frame[] results) {
        this.owner = owner;
        this.syncId = syncId;
        data = rawData;
        stream = ms;
        this.listener = listener;
        this.results = results;
    }

    @Override
    public final void run() {
        // The parse runs on the current thread, so its priority is raised before decoding starts.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // Uptime in milliseconds, stamped on the frame as its start time.
        long startTime = SystemClock.uptimeMillis();

        try {
            CameraProperty propDepth = owner.getProperty(53690L);
            // Property value is narrowed to int and stored as the frame index; -1 when the
            // property is missing.
            int depth = (propDepth != null ? (int)propDepth.value : -1);

            // Sensor size starts as the owner's known size and is replaced if a 0x0e record
            // follows.
            Frame current = new Frame(owner, startTime, syncId, owner.sensorWidth, owner.sensorHeight, depth);

            // Attaching the buffer first means Frame.release can return it to the owner.
            current.rawData = data;

            int pos = 0;

            // Records are read as length/type pairs until a zero type ends the frame.
            for(;;) {
            	// Both header fields are unsigned 32-bit values held in a long, so a length above
            	// 2^31 stays positive here.
            	long length = PtpInputStream.readStreamUInt32(stream);
            	long type = PtpInputStream.readStreamUInt32(stream);
            	pos = pos + 8;

                // A zero type ends the frame before any body is read and before pos moves past a
                // body.
                if (type == 0) break;

                // Read the records we know into the frame. For those we do not
                // support, discard the appropriate number of bytes.
                if (type == 0x00000001 || type == 0x0000000b) {
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [%04X == %d]", type, length));

                    // JPEG frames set this flag to true and YCbCr frames set it to false, so the
                    // flag follows the format of the last frame parsed.
                    owner.preferHighFrameRate = true;
                    current.bitmap = owner.decodeFrame(stream);
                    current.format = ImageFormat.JPEG;
                    current.data = data;
                    // pos already includes this record's 8-byte header, so the offset points at
                    // the first payload byte; for a length of 20008 the payload is 20000 bytes
                    // starting at pos.
                    current.dataOffset = pos;
                    current.dataLength = (int)length - 8;
                    stream.skip(length-8);
                } else {
                    if (type == 0x00000009) {
                        // A YCbCr record carries a 32-byte header of 16 unsigned shorts; the third
                        // is taken as width and the fifth as height.
                        int width = 0;
                        int height = 0;
                        String ushort_string = "";
                        for(int ush = 0; ush < 16; ush++) {
                            int ushort = PtpInputStream.readStreamUInt16(stream);
                            if(ush == 2) width = ushort;
                            if(ush == 4) height = ushort;
                            ushort_string = ushort_string + String.valueOf(ushort) + " ";
                        }
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0009 == %d] %d :: %s", length, length-8-32, ushort_string));

                        boolean parseLv44 = false;
                        
                        owner.preferHighFrameRate = false;
                        
                        // Very wide frames are decoded at doubled height
                        if((width/height) >= 3) {
                            height *= 2;
                            parseLv44 = true;
                        }
                        
                        // The payload starts 32 bytes after the record header (pos+8+24) and is
                        // the record length minus 40 bytes; a length of 1000 gives 960 bytes.
                        current.bitmap = owner.decodeYcbcrFrame(data, pos+8+24, (int)length-8-32, stream, width, height, parseLv44);
                        current.format = ImageFormat.YCbCr;
                        current.data = data;
                        current.dataOffset = pos+8+24;
                        current.dataLength = (int)length-8-32;
                        current.width = width;
                        current.height = height;
                        current.subsampled = parseLv44;
                        stream.skip(length-8-32);
                    } else if (type == 0x00000003) {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0003 == %d / %d]", length, 256*16+8));
                        // Only an exact length of 4104 is accepted: 256 entries times 4 channels
                        // times 4 bytes, plus the header; any other length skips the body.
                        if (length == 256*16+8) {
                            current.toneRed = owner.acquireObjectBuffer();
                            current.toneGreen = owner.acquireObjectBuffer();
                            current.toneBlue = owner.acquireObjectBuffer();
                            current.toneAlpha = owner.acquireObjectBuffer();
                            // If any pool acquire fails, all four are given back and set to null,
                            // so a frame never holds a partial set of tone tables.
                            if (current.toneRed == null || current.toneGreen == null || current.toneBlue == null || current.toneAlpha == null) {
                                owner.releaseObjectBuffer(current.toneRed);
                                owner.releaseObjectBuffer(current.toneGreen);
                                owner.releaseObjectBuffer(current.toneBlue);
                                owner.releaseObjectBuffer(current.toneAlpha);
                                current.toneRed = current.toneGreen = current.toneBlue = current.toneAlpha = null;
                                stream.skip(length-8);
                            } else {
                                // In this record the four channels are interleaved per entry, red,
                                // green, blue then alpha, for each of the 256 entries.
                                for(int i = 0; i < 256; i++) {
                                    current.toneRed[i] = PtpInputStream.readStreamUInt32(stream);
                                    current.toneGreen[i] = PtpInputStream.readStreamUInt32(stream);
                                    current.toneBlue[i] = PtpInputStream.readStreamUInt32(stream);
                                    current.toneAlpha[i] = PtpInputStream.readStreamUInt32(stream);
                                }
                                // Given the length check above, this skips zero bytes.
                                stream.skip(length-8-256*16);
                            }
                        } else {
                            stream.skip(length-8);
                        }
                    } else if (type == 0x00000011) {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0011 == %d / %d]", length, 256*16+8));
                        if (length == 256*16+8) {
                            current.toneRed = owner.acquireObjectBuffer();
                            current.toneGreen = owner.acquireObjectBuffer();
                            current.toneBlue = owner.acquireObjectBuffer();
                            current.toneAlpha = owner.acquireObjectBuffer();
                            if (current.toneRed == null || current.toneGreen == null || current.toneBlue == null || current.toneAlpha == null) {
                                owner.releaseObjectBuffer(current.toneRed);
                                owner.releaseObjectBuffer(current.toneGreen);
                                owner.releaseObjectBuffer(current.toneBlue);
                                owner.releaseObjectBuffer(current.toneAlpha);
                                current.toneRed = current.toneGreen = current.toneBlue = current.toneAlpha = null;
                                stream.skip(length-8);
                            } else {
                                // Unlike type 0x03, this record stores each channel as a full
                                // block of 256 values, one channel after another.
                                for(int i = 0; i < 256; i++) {
                                    current.toneRed[i] = PtpInputStream.readStreamUInt32(stream);
                                }
                                for(int i = 0; i < 256; i++) {
                                    current.toneGreen[i] = PtpInputStream.readStreamUInt32(stream);
                                }
                                for(int i = 0; i < 256; i++) {
                                    current.toneBlue[i] = PtpInputStream.readStreamUInt32(stream);
                                }
                                for(int i = 0; i < 256; i++) {
                                    current.toneAlpha[i] = PtpInputStream.readStreamUInt32(stream);
                                }
                                stream.skip(length-8-256*16);
                            }
                        } else {
                            stream.skip(length-8);
                        }
                    } else if (type == 0x00000004) {
                        // The first 32-bit value is the exposure; the rest of the body, normally
                        // 12 bytes in total per the log, is skipped.
                        current.exposure = (int)PtpInputStream.readStreamUInt32(stream);
                        stream.skip(length-8-4);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0004 == %d / %d] %d", length, 12, current.exposure));

                        // The exposure is mirrored into property 4097, and the listener hears only
                        // when the stored value actually changes.
                        CameraProperty propIso = owner.getProperty(4097L);
                        if (propIso != null) {
                            long oldValue = propIso.value;
                            propIso.value = current.exposure;
                            if (propIso.value != oldValue && owner.propertyListener != null) owner.propertyListener.onValueChanged(4097L, propIso.value);
                        }
                    } else if (type == 0x00000005) {
                        // Preview size: two 32-bit values, with any remaining body bytes skipped.
                        current.previewWidth = (int)PtpInputStream.readStreamUInt32(stream);
                        current.previewHeight = (int)PtpInputStream.readStreamUInt32(stream);
                        stream.skip(length-8-8);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0005 == %d / %d] :: %d %d", length, 16, current.previewWidth, current.previewHeight));
                    } else if (type == 0x00000006) {
                        current.outputWidth = (int)PtpInputStream.readStreamUInt32(stream);
                        current.outputHeight = (int)PtpInputStream.readStreamUInt32(stream);
                        stream.skip(length-8-8);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0006 == %d / %d] :: %d %d", length, 16, current.outputWidth, current.outputHeight));
                    } else if (type == 0x00000012) {
                        // Output size followed by two extra values that are only logged.
                        current.outputWidth = (int)PtpInputStream.readStreamUInt32(stream);
                        current.outputHeight = (int)PtpInputStream.readStreamUInt32(stream);
                        int other1 = (int)PtpInputStream.readStreamUInt32(stream);
                        int other2 = (int)PtpInputStream.readStreamUInt32(stream);
                        stream.skip(length-8-16);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0012 == %d / %d] :: %d %d %d %d", length, 24, current.outputWidth, current.outputHeight, other1, other2));
                    } else if (type == 0x0000000e) {
                        // Replaces the sensor size copied from the owner when the frame was
                        // created.
                        current.sensorWidth = (int)PtpInputStream.readStreamUInt32(stream);
                        current.sensorHeight = (int)PtpInputStream.readStreamUInt32(stream);
                        stream.skip(length-8-8);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [000e == %d / %d] :: %d %d", length, 16, current.sensorWidth, current.sensorHeight));
                    } else if (type == 0x00000007) {
                        int val = (int)PtpInputStream.readStreamUInt32(stream);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0007 == %d / %d] :: %d", length, 12, val));
                    } else if (type == 0x0000000f) {
                        // hasInfo marks that the region fields below hold values from the camera.
                        current.hasInfo = true;
                        current.regionX = (int)PtpInputStream.readStreamUInt32(stream);
                        current.regionY = (int)PtpInputStream.readStreamUInt32(stream);
                        current.regionWidth = (int)PtpInputStream.readStreamUInt32(stream);
                        current.regionHeight = (int)PtpInputStream.readStreamUInt32(stream);
                        stream.skip(length-8-16);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [000f == %d / %d] :: %d %d %d %d", length, 24, current.regionX, current.regionY, current.regionWidth, current.regionHeight));
                    } else if (type == 0x00000008) {
                        // A count followed by count entries of six 32-bit values (24 bytes each);
                        // the skip after the loop subtracts these, the count field and the header,
                        // so a count of 3 with a length of 84 skips 0 bytes.
                        long areaCount = PtpInputStream.readStreamUInt32(stream);
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0008 == %d, %d]", length, areaCount));
                        // Focus results are reset so that only this record's areas decide them.
                        current.focusArea = null;
                        current.focusAreas = new FocusArea[(int)areaCount];
                        current.focusType = FocusType.None;
                        current.focusState = FocusState.None;

                        for(int i = 0; i < areaCount; i++) {
                            current.focusAreas[i] = new FocusArea();
                            long fType = PtpInputStream.readStreamUInt32(stream);
                            long visible = PtpInputStream.readStreamUInt32(stream);
                            int x = (int)PtpInputStream.readStreamUInt32(stream);
                            int y = (int)PtpInputStream.readStreamUInt32(stream);
                            int width = (int)PtpInputStream.readStreamUInt32(stream);
                            int height = (int)PtpInputStream.readStreamUInt32(stream);
                            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0008 == %d %d %d %d %d %d]", fType, visible, x, y, width, height));
                            
                            current.focusAreas[i].type = FocusType.None;
                            current.focusAreas[i].state = FocusState.None;
                            // The camera sends origin and size, which are turned into left, top,
                            // right and bottom edges.
                            current.focusAreas[i].rect = new Rect(x, y, width + x, height + y);
                            // Codes 0x0n and 0x1n are plain areas and 0x2n are faces; n = 0
                            // depends on the visible flag, 1 means focused and 2 means failed.
                            // Other codes leave the area as None/None.
                            switch((int)fType) {
                                case 0x00:
                                    current.focusAreas[i].type = FocusType.Area;
                                    if(visible == 0x01) current.focusAreas[i].state = FocusState.Visible; else current.focusAreas[i].state = FocusState.None;
                                    break;
                                case 0x10:
                                    current.focusAreas[i].type = FocusType.Area;
                                    if(visible == 0x01) current.focusAreas[i].state = FocusState.Visible; else current.focusAreas[i].state = FocusState.None;
                                    break;
                                case 0x01:
                                    current.focusAreas[i].type = FocusType.Area;
                                    current.focusAreas[i].state = FocusState.Focus;
                                    break;
                                case 0x11:
                                    current.focusAreas[i].type = FocusType.Area;
                                    current.focusAreas[i].state = FocusState.Focus;
                                    break;
                                case 0x02:
                                    current.focusAreas[i].type = FocusType.Area;
                                    current.focusAreas[i].state = FocusState.Fail;
                                    break;
                                case 0x12:
                                    current.focusAreas[i].type = FocusType.Area;
                                    current.focusAreas[i].state = FocusState.Fail;
                                    break;
                                case 0x20:
                                    current.focusAreas[i].type = FocusType.Face;
                                    if(visible == 0x01) current.focusAreas[i].state = FocusState.Visible; else current.focusAreas[i].state = FocusState.None;
                                    break;
                                case 0x21:
                                    current.focusAreas[i].type = FocusType.Face;
                                    current.focusAreas[i].state = FocusState.Focus;
                                    break;
                                case 0x22:
                                    current.focusAreas[i].type = FocusType.Face;
                                    current.focusAreas[i].state = FocusState.Fail;
                                    break;
                                default:
                                    break;
                            }
                            // Keeps the highest-ranked area, with the first one winning on a tie;
                            // areas Visible then Focus give Focus, while an all-zero rectangle is
                            // never chosen.
                            if (FocusArea.getPriority(current.focusAreas[i].state) > FocusArea.getPriority(current.focusState)) {
                                if (current.focusAreas[i].rect.left == 0 && current.focusAreas[i].rect.top == 0 && current.focusAreas[i].rect.right == 0 && current.focusAreas[i].rect.bottom == 0) {
                                    // Filter out this area
                                } else {
                                    current.focusType = current.focusAreas[i].type;
                                    current.focusState = current.focusAreas[i].state;
                            
                                    if (current.focusAreas[i].type == FocusType.Area || current.focusAreas[i].type == FocusType.Face) {
                                        current.focusArea = current.focusAreas[i].rect;
                                    }
                                }
                            }
                        }
                        
                        if(owner.propertyListener != null) {
                            // Report focus state changes as a property change
                            if(current.focusState != owner.focusState) {
                                if(current.focusState == FocusState.Focus) {
                                    owner.propertyListener.onValueChanged(4098L, 0x0001); Log.e("libdslr", "FOCUS FAKE --> 1");
                                } else if(current.focusState == FocusState.Fail) {
                                    owner.propertyListener.onValueChanged(4098L, 0x0000); Log.e("libdslr", "FOCUS FAKE --> 0");
                                } else if(owner.focusState == FocusState.Focus) {
                                    owner.propertyListener.onValueChanged(4098L, 0x0003); Log.e("libdslr", "FOCUS FAKE --> 3");
                                }
                            }
                        }
                        stream.skip(length-areaCount*24-8-4);
                    } else if (type == 0x00000010) {
                        current.hasOrientation = true;
                        // The first value of the orientation record is read and dropped.
                        PtpInputStream.readStreamUInt32(stream);
                        int val = (int)PtpInputStream.readStreamUInt32(stream);
                        // Codes 1, 2 and 4 map to the three rotated orientations; any other code
                        // means Landscape.
                        switch(val) {
                            case 1:
                                current.orientation = Orientation.PortraitRight;
                                break;
                            case 2:
                                current.orientation = Orientation.PortraitLeft;
                                break;
                            case 4:
                                current.orientation = Orientation.LandscapeUpsideDown;
                                break;
                            default:
                                current.orientation = Orientation.Landscape;
                                break;
                        }
                       current.angleX = (int)PtpInputStream.readStreamUInt32(stream);
                       current.angleY = (int)PtpInputStream.readStreamUInt32(stream);
                        // The body holds four 32-bit values (16 bytes), so everything after them
                        // is skipped.
                        stream.skip(length-8-16);

                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [0010 == %d / %d] :: %d %d %d", length, 24, val, current.angleX, current.angleY));
                    } else if (length < 1000 && PtpDeviceFinder.DEBUG) {
                        String dbg = null;
                        if (PtpDeviceFinder.DEBUG) dbg = String.format("IMAGE PART [%04x == %d]", type, length) + " :: ";
                        int count = (int)(length-8)/4;
                        for(int i = 0; i < count; i++) {
                            long val = PtpInputStream.readStreamUInt32(stream);
                            if (PtpDeviceFinder.DEBUG) dbg += (String.format("%d ", val));
                        }
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(dbg);
                        stream.skip(length-8-(count*4));
                    } else {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("IMAGE PART [%04x == %d]", type, length) + " XX");
                        // Unknown records that are large, or any unknown record outside debug
                        // builds, are skipped whole.
                        stream.skip(length-8);
                    }
                }

                // pos moves by the body size whatever the branch read, so it stays at the offset
                // of the next record header in rawData.
                pos = (int)(pos + (length - 8));
            }

            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[SYNC] processing complete [" + String.valueOf(syncId) + "]");

            // Saved so that the next frame's focus record can detect a change against this one.
            owner.focusState = current.focusState;
            // Without a listener the caller gets the frame through the first slot of the shared
            // results array.
            if(listener != null) listener.onFrame(current);
            else results[0] = current;

        } catch(IOException e) {
            // The frame being built is dropped, and only the raw buffer goes back to the owner.
            owner.releaseFrameBuffer(data);

        } finally {
            // Runs on success, on IOException and on any other throwable, so the command lock is
            // always freed after a parse.
            owner.commandLock.release();

        }

    }

}
