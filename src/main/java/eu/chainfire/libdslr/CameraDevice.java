package eu.chainfire.libdslr;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Base class for camera devices that provides a high level abstraction for
 * initializing and communicating with the camera over PTP.
 * <ol>
 * <li>Call initDevice() to set listeners and open the PTP session.</li>
 * <li>Send commands to the camera.</li>
 * <li>Call reinitDevice() to reopen the session with the current listeners.</li>
 * <li>Call releaseDevice() to close the connection.</li>
 * </ol>
 */
public abstract class CameraDevice {

    /**
     * Id of the device, the key PtpDeviceFinder keeps it under, passed along with status events.
     */
    protected int deviceId = 0;

    /**
     * Callback notified when the device fails.
     */
    protected InitFailureListener listener = null;

    /**
     * <code>true</code> once the device has failed.
     */
    protected boolean failed = false;

    /**
     * Host-side representation of the open PTP session to the camera.
     */
    protected PtpDevice session = null;

    /**
     * Storage for properties and other information related to the camera's
     * internal state.
     */
    protected EosCamera camera = null;

    /**
     * Callback for status events triggered by several methods.
     */
    protected CameraEventSink statusListener = null;

    /**
     * Number of active users; status events are only sent while positive.
     */
    protected int activeCount = 0;

    /**
     * Text sent along with status messages.
     */
    protected String statusText = null;

    /**
     * Transport used to reach the camera.
     */
    protected ConnectionType connectionType = ConnectionType.USB;

    /**
     * Next sequence number handed out by <code>nextSequence()</code>; reset
     * to 0 by <code>resetSequence()</code>.
     */
    private volatile long sequence = 0;
    
    /**
     * Value returned by <code>resetSequence()</code>.
     */
    private volatile long defaultSequence = 1;

    /**
     * Send a command to the PTP device
     *
     * @param opcode
     *            the PTP opcode
     * @param dataword2
     *            PTP dataword2
     * @return the response code
     */
    public final int sendCommand(int opcode, long dataword2) {
        // Passing -1 here sends no parameter at all, because sendCommandWithData treats -1 as
        // "none".
        return sendCommandWithData(opcode, dataword2, null, 0);
    }

    /**
     * Send a command to the PTP device.
     *
     * @param opcode
     *            the PTP opcode
     * @param dataword2
     *            the PTP dataword2, -1 for none
     * @param response
     *            byte array to fill with response data (null if no data
     *            expected)
     * @param responseLen
     *            length of response byte array allocated
     * @return the response code
     */
    public final int sendCommandWithData(int opcode, long dataword2, byte[] response, int responseLen) {
        // A dataword of -1 is never sent as a parameter. It becomes a null parameter array.
        return sendCommandBuffered(opcode, (dataword2 == -1 ? null : new long[] {
            dataword2
        }), response, responseLen, null, 0);
    }

    /**
     * Every sendCommand helper ends up here. It always passes no raw writer and a transaction id
     * of -1.
     */
    public final int sendCommandStream(int opcode, long datawords[], byte[] response, int responseOffset, int responseLen, int totalSize, byte[] send, int sendLen, OutputStream outstream) {
        return transact(opcode, datawords, response, responseOffset, responseLen, totalSize, send, sendLen, outstream, null, -1);
    }
    
    /**
     * Implemented by each subclass. All command traffic from the helpers above funnels into this
     * method.
     */
    public abstract int transact(
            int operation,
            long[] parameters,
            byte[] receive,
            int receiveOffset,
            int receiveSize,
            int totalSize,
            byte[] send,
            int sendSize,
            OutputStream receiveStream,
            PtpIpOutputStream rawWriter,
            long transactionId);

    /**
     * Send a command to the PTP device. Similar to
     * <code>sendCommandWithData()</code>, plus an optional request buffer.
     *
     * @param opcode
     *            the PTP opcode
     * @param datawords
     *            the PTP datawords
     * @param response
     *            byte array to fill with response data (null if no data
     *            expected)
     * @param responseLen
     *            length of response byte array allocated
     * @param data
     *            data to send
     * @param dataLen
     *            length of the data to send
     * @return the response code
     */
    public final int sendCommandBuffered(int opcode, long[] datawords, byte[] response, int responseLen, byte[] data, int dataLen) {
        // Receives into the start of the response array, with a total size of 0 and no output
        // stream.
        return sendCommandStream(opcode, datawords, response, 0, responseLen, 0, data, dataLen, null);
    }

    /*
     * Event handlers
     */

    /**
     * Send a status message to the status listener.
     *
     * @param messageCode
     */
    protected final void notifyStatus(int messageCode) {
        // Events are sent only while a listener is set and activeCount is positive. Otherwise they
        // are dropped, not queued.
        if (statusListener != null && activeCount > 0)
            statusListener.onTransferStart(deviceId, messageCode, statusText);
    }

    /**
     * Send a progress message to the status listener.
     *
     * @param total
     * @param value
     */
    protected final void notifyProgress(int total, int value) {
        if (statusListener != null && activeCount > 0)
            statusListener.onTransferProgress(deviceId, total, value);
    }

    /**
     * Set the value returned by <code>resetSequence()</code>.
     */
    protected final synchronized void setDefaultSequence(long defaultSequence) {
        this.defaultSequence = defaultSequence;
    }

    /**
     * Set the text sent along with status messages.
     */
    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Increase or decrease the active count.
     */
    public final void setActive(boolean active) {
        // Calls must be paired. Extra false calls drive the count to zero or below, and status
        // events then stay suppressed until enough true calls bring it back above zero.
        if (active) {
            activeCount++;
        } else {
            activeCount--;
        }
    }

    /*
     * Public interface
     */

    public abstract boolean isReady();

    /**
     * Prepare the device for use.
     *
     * @param context
     */
    public abstract boolean prepareDevice(Context context);
    
    /**
     * Prepare the device for use, given an intent.
     *
     * @param context
     * @param intent
     */
    public abstract boolean prepareDeviceWithIntent(Context context, Intent intent);
    
    /**
     * Initialize the connection to the device.
     *
     * @param context
     *            App context to initialise the camera for
     * @param valueListener
     *            Callback for property value changes
     * @param propertyListener
     *            Callback for property data offered by the camera
     * @param cameraEventListener
     *            Callback for events during camera operation
     * @param initFailureListener
     *            Callback for device failure
     * @param busyListener
     *            Callback for busy state changes
     * @param statusListener
     *            Callback for status messages of the connection object
     * @param transferListener
     *            Callback for the camera's transfer requests
     * @return <code>true</code> if the connection was initialized successfully.
     */
    public final boolean initDevice(
            Context context,
            ValueChangeListener valueListener, 
            PropertyListener propertyListener, 
            CameraEventListener cameraEventListener, 
            InitFailureListener initFailureListener, 
            BusyListener busyListener, 
            CameraEventSink statusListener, 
            TransferRequestListener transferListener) {

        // The failure listener is stored first, so markFailed can reach it when prepareDevice
        // fails or throws. The other listeners are attached only after the session opens.
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("initDevice");
        try  {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("initDevice/Open");

            this.listener = initFailureListener;
            if (prepareDevice(context)) {
                this.session = new PtpDevice(this);
                this.camera = session.createCamera();
                if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("Opening session ...");
                if (session.openSession()) {
                    // If createCamera returned null, this still returns true. In that case no
                    // listeners are attached and statusListener is left unchanged.
                    if (camera != null) {
                        camera.propertyListener = valueListener;
                        camera.operationListener = propertyListener;
                        camera.objectListener = cameraEventListener;
                        camera.busyListener = busyListener;
                        this.statusListener = statusListener;
                        camera.transferListener = transferListener;
                        // Runs only after every listener is in place.
                        camera.refreshDeviceState();
                    }
                    return true;
                }
            } else {
                // Only a prepare failure or an exception calls markFailed. If openSession returns
                // false, the method falls through to return false without notifying the failure
                // listener.
                markFailed();
            }
        } catch (Exception e) {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("initDevice/ERROR");
            PtpDeviceFinder.logException(e);
            markFailed();
        }
        // Every failure path ends here. getSession() and getCamera() then return null rather than
        // a half-built session.
        this.session = null;
        this.camera = null;
        return false;
    }

    /* Camera */

    /**
     * Send commands without any additional payload to the camera.
     *
     * @param opcode
     */
    public final int sendSimpleCommand(int opcode) {
        return sendCommandWithData(opcode, -1, null, 0);
    }

    /**
     * Reinitialize the PTP connection to the device, keeping the current
     * listeners.
     *
     * @param context
     */
    public final void reinitDevice(Context context) {
        // camera must be non-null, meaning initDevice has succeeded before. Otherwise the first
        // read throws NullPointerException. The listeners are detached from the old camera before
        // the rebuild. statusListener is taken from the field and passed back unchanged. The
        // result of initDevice is ignored.
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("reinitDevice");
        ValueChangeListener valueListener = camera.propertyListener;
        camera.propertyListener = null;
        PropertyListener propertyListener = camera.operationListener;
        camera.operationListener = null;
        CameraEventListener cameraEventListener = camera.objectListener;
        camera.objectListener = null;
        InitFailureListener initFailureListener = listener;
        listener = null;
        BusyListener busyListener = camera.busyListener;
        camera.busyListener = null;
        TransferRequestListener transferListener = camera.transferListener;
        camera.transferListener = null;
        camera = null;
        session = null;
        initDevice(context, valueListener, propertyListener, cameraEventListener, initFailureListener, busyListener, statusListener, transferListener);
    }

    public abstract boolean isAvailable();

    /**
     * Generate a PTP sequence number for this session.
     *
     * @return the next sequence number
     */
    public final synchronized long nextSequence() {
        // Post-increment returns the current value, so the first call after a reset yields 0, then
        // 1, and so on.
        return sequence++;
    }
    
    /**
     * Reset the sequence number to 0.
     *
     * @return the default sequence number
     */
    public final synchronized long resetSequence() {
        // The caller receives defaultSequence (1 unless changed), not the 0 just stored. The next
        // nextSequence() call still returns 0.
        sequence = 0;
        return defaultSequence;
    }

    /**
     * Id of the device
     *
     * @return the id
     */
    public final int getDeviceId() {
        return deviceId;
    }

    /**
     * Name of the device.
     */
    public abstract String getName();

    /**
     * Determine the connection type for commands.
     *
     * @return the connection type
     */
    public final ConnectionType getConnectionType() {
        return this.connectionType;
    }

    /**
     * Session handle for sending PTP commands between the host and the camera.
     *
     * @return the current session
     */
    public final PtpDevice getSession() {
        return session;
    }

    /**
     * Handle of the class that keeps track of the camera's PTP properties and
     * internal status.
     *
     * @return the current camera object
     */
    public final EosCamera getCamera() {
        return camera;
    }

    /**
     * Shut down and release all resources.
     */
    public abstract boolean shutdown();

    /**
     * Perform tasks to properly close the PTP connection.
     */
    public final void releaseDevice() {
        // The camera is told the connection type before shutdown. The result of shutdown() is
        // ignored, and both references are cleared either way.
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("doneDevice");
        if (camera != null) {
            camera.setConnectionType(connectionType);
        }
        shutdown();
        camera = null;
        session = null;
    }
    
    /**
     * Mark the device as failed and notify the failure listener.
     */
    protected final void markFailed() {
        // The flag is set before the listener runs and is never cleared in this class. A later
        // reinitDevice leaves it true.
        failed = true;
        if (listener != null)
            listener.onInitFailed();
    }

    /**
     * statusText is cleared even when no event is sent.
     */
    protected final void clearStatus() {
        if (statusListener != null && activeCount > 0)
            statusListener.onTransferDone(deviceId);
        statusText = null;
    }
}
