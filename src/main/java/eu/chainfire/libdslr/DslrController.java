/*
 * Runs one worker thread that owns a camera connection. It finds and initializes the device, then
 * loops: it takes tasks from a one-slot queue, pulls live-view frames, polls camera events and
 * runs focus bursts. Other threads register listeners by numeric type together with an Android
 * Handler, and each notification is wrapped in a task and posted to that handler. A newly
 * registered listener is sent the current state at once. Device callbacks reach the controller
 * through adapter objects passed to initDevice. shutdown() posts a stop task and waits until run()
 * has released the device and the wake locks.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public final class DslrController extends Thread {

    /**
     * Guards sessionActive, which is static and so shared by every controller instance; connect()
     * sets it after each attempt and clearSession() resets it.
     */
    private static Integer stateLock = new Integer(0);
    private static volatile boolean sessionActive = false;

    private volatile boolean running = false;
    
    private volatile boolean connectFailed = false;
    private volatile boolean permissionNeeded = false;
    /**
     * Set by waitForStart() while it holds waitLock; connect() spins on it so that its notifyAll
     * cannot fire before a waiter exists and be lost.
     */
    private volatile boolean startWaiting = false;
    private volatile Integer waitLock = new Integer(0);
    
    volatile Context context = null;
    volatile Controller catalog = null;
    volatile StorageMode deviceType = StorageMode.CAMERA;
    private volatile PowerManager powerManager = null;

    /**
     * Capacity one, so post() blocks while a task is already waiting, until run() takes it; tasks
     * run one at a time on the controller thread.
     */
    private volatile ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(1);
    
    private volatile BroadcastReceiver usbReceiver = null;
    
    private volatile PowerManager.WakeLock partialWakeLock = null;
    private volatile PowerManager.WakeLock brightWakeLock = null;
    
    public volatile boolean connected = false;
    public volatile int focusState = 0;
    public volatile boolean focusLocked = false;
    public volatile FocusState focusStatus = FocusState.None;
    
    public volatile int shutterSpeed = 0;
    
    public volatile boolean liveViewEnabled = false;
    public volatile int liveViewAfMode = 0;

    public volatile boolean busyFlag = false;

    public volatile boolean ready = true;
    public volatile Handler handler = null;
    public volatile FrameCallback frameListener = null;
    public volatile PtpDeviceFinder connector = null;
    volatile Integer syncLock = new Integer(0);
    public volatile CameraDevice camera = null;
    public volatile int deviceId = 0;
    public volatile int cameraId = 0;
    public volatile PtpDevice cameraInfo = null;
    public volatile EosCamera session = null;

    /**
     * Each entry pairs a listener type (see register) with the Handler to post on and the callback
     * as payload; the list is unsynchronized and is iterated both here and by the callback
     * adapters.
     */
    public volatile ArrayList<PendingMessage> listeners = new ArrayList<PendingMessage>();

    /**
     * Both hold SystemClock.uptimeMillis() times, with 0 meaning off; while either is set, run()
     * uses its 100 ms polling mode instead of device polling.
     */
    public volatile long idleDeadline = 0;
    public volatile long shutdownDeadline = 0;

    public volatile Activity currentActivity = null;
    public volatile Activity previousActivity = null;

    public volatile boolean startPending = false;
    public volatile boolean stopRequested = false;

    public volatile boolean pendingUpdate = false;
    /**
     * sampleCount is the argument to each session.driveFocus step of a burst, burstCount is the
     * number of steps left and is decremented as run() drives them, and burstIntervalMs spaces
     * consecutive steps.
     */
    public volatile int sampleCount = 1;
    public volatile int burstCount = 0;
    public volatile long burstIntervalMs = 125;

    volatile boolean initialized = false;

    volatile boolean ptpIpServerRunning = false;
    volatile PtpIpServer ptpIpServer = null;
    
    private volatile StreamServer streamServer = null;

    /**
     * Calls setAfPosition on the session with -1 and the catalog's available space; nothing
     * happens while there is no session.
     */
    static void reapplySettings(DslrController controller) {
        if (controller.session != null) {
            controller.session.setAfPosition(-1, controller.catalog.getAvailableSpace());
        }
    }

    /**
     * Posts the remaining seconds to every capture-countdown (type 8) listener on that listener's
     * own handler.
     */
    static void notifyCaptureCountdown(DslrController controller, int seconds) {
        for (PendingMessage pendingMessage : controller.listeners) {
            if (pendingMessage.type == 8) {
                CaptureCountdownCallback cb = ((CaptureCountdownCallback)pendingMessage.payload);
                pendingMessage.handler.post(new IntArgTask(controller, cb, seconds));
            }
        }
    }

    /**
     * Static entry point so that package classes holding only a controller reference can route a
     * property change through dispatchProperty.
     */
    static void dispatchPropertyChange(DslrController controller, long code, long value) {
        controller.dispatchProperty(code, value);
    }

    /**
     * Forwards the busy state to each type-9 listener; busyFlag itself is not changed here, so
     * register() replays whatever value it last held.
     */
    static void notifyBusyChanged(DslrController controller, boolean state) {
        for (PendingMessage pendingMessage : controller.listeners) {
            if (pendingMessage.type == 9) {
                controller.notifyBusy(pendingMessage, state);
            }
        }
    }

    /**
     * Acts only when the requested state differs from ptpIpServerRunning. Enabling builds a server
     * lazily from the current context and camera. Disabling stops the server and drops the
     * reference, so the next enable constructs a fresh server with the camera current at that
     * time.
     */
    static void setPtpIpServerRunning(DslrController controller, boolean enabled, long ptpTimeout, long flags) {
        if (enabled != controller.ptpIpServerRunning) {
            if (enabled) {
                if (controller.ptpIpServer == null) {
                    controller.ptpIpServer = new PtpIpServer(controller.context, controller.camera, ptpTimeout, flags);
                }
                if (controller.ptpIpServer != null) {
                    controller.ptpIpServer.start();
                }
                controller.ptpIpServerRunning = true;
            } else {
                controller.ptpIpServerRunning = false;
                if (controller.ptpIpServer != null) {
                    controller.ptpIpServer.stop();
                    controller.ptpIpServer = null;
                }
            }
        }
    }

    static void notifyFocusChange(DslrController controller, boolean focused, FocusState status) {
        controller.notifyFocusAll(focused, status);
    }
    
    /**
     * Stores the reported state before posting, so a focus listener registered later is replayed
     * the same values by register().
     */
    private void notifyFocusState(PendingMessage pendingMessage, boolean locked, FocusState state) {
        focusLocked = locked;
        focusStatus = state;

        FocusStateCallback cb = ((FocusStateCallback)pendingMessage.payload);
        pendingMessage.handler.post(new FocusStateTask(this, cb, locked, state));
    }

    private void notifyConnectedAll() {
        for (PendingMessage pendingMessage : listeners) if (pendingMessage.type == 1) notifyConnected(pendingMessage);
    }

    private void notifyPropertiesAll() {
        for (PendingMessage pendingMessage : listeners) if (pendingMessage.type == 3) notifyCurrentProperties(pendingMessage);
    }
    
    private void notifyCameraAll() {
        for (PendingMessage pendingMessage : listeners) if (pendingMessage.type == 11) notifyCameraState(pendingMessage);
    }

    /**
     * Read under syncLock because connect() overwrites cameraId with the found device's id.
     */
    public final int getCameraId() { synchronized (syncLock) { return cameraId; } }
    
    // listener types: 1 connected, 2 connection state, 3 property value, 4 focus state, 5 capture state,
    // 6 objects, 7 device failed, 8 capture countdown, 9 busy, 10 AF points, 11 camera state, 12 events
    public final void register(int type, Handler handler, Object callback) {
        // A null callback unregisters every entry on this handler with the given type, or with any
        // type when type is 0. The scan restarts after each removal because removing inside the
        // for-each loop would throw ConcurrentModificationException.
        if (callback == null) {
            PendingMessage erase = null;
            while (true) {
                erase = null;
                for (PendingMessage pendingMessage : listeners) if ((pendingMessage.type == type || type == 0) && pendingMessage.handler == handler) erase = pendingMessage;
                if (erase != null) listeners.remove(erase);
                else break;
            }
            return;
        }
        
        // Drops any earlier registration of this type on this handler first, so a handler holds at
        // most one listener per type and re-adding replaces rather than duplicates.
        register(type, handler, null);        

        PendingMessage pendingMessage = new PendingMessage(this, type, handler, callback);
        listeners.add(pendingMessage);

        // Replays current state to the new listener only. Types with no current state (5 capture
        // state, 8 countdown, 12 events) receive nothing until the next change.
        if ((type == 1) && (connected)) {
            notifyConnected(pendingMessage);
        } else if ((type == 2) && (!connected)) {
            // startPending is consumed here: the first connection-state listener registered while
            // disconnected receives it, and later ones get false until connect() sets it again.
            notifyConnectState(pendingMessage, startPending);
            startPending = false;
        } else if ((type == 3) && (connected)) {
            notifyCurrentProperties(pendingMessage);
        } else if ((type == 7) && (camera != null) && (camera.failed)) {
            notifyCommunicationError(pendingMessage);
        } else if ((type == 9) && (connected) && (busyFlag)) {
            notifyBusy(pendingMessage, busyFlag);
        } else if ((type == 6) && (connected) && (session != null)) {
            // Sends each object the session still lists as pending, then a null ObjectInfo after
            // the last one.
            for (int i = 0; i < session.pendingObjects.size(); i++) {
                notifyObjectAdded(pendingMessage, session.pendingObjects.get(i));
            }
            notifyObjectAdded(pendingMessage, null);
        } else if ((type == 4) && (connected) && (session != null)) {
            notifyFocusState(pendingMessage, focusLocked, focusStatus);
        } else if ((type == 10) && (connected) && (session != null) && (session.afPoints != null)) {
            notifyAfPoints(pendingMessage, session.afPoints);
        } else if ((type == 11) && (connected) && (session != null)) {
            notifyCameraState(pendingMessage);
        }
    }

    /**
     * Clones the array and replaces each element with EosCamera.copyAfPoint's result, so the task
     * posted to another thread holds its own array rather than session.afPoints.
     */
    private void notifyAfPoints(PendingMessage pendingMessage, FocusArea[] values) {
        values = values.clone();
        for (int i = 0; i < values.length; i++) values[i] = EosCamera.copyAfPoint(values[i]);

        AfPointsCallback cb = ((AfPointsCallback)pendingMessage.payload);
        pendingMessage.handler.post(new ArrayArgTask(this, cb, values));
    }
    
    private void notifyConnected(PendingMessage pendingMessage) {
        DeviceCheckCallback cb = ((DeviceCheckCallback)pendingMessage.payload);
        pendingMessage.handler.post(new ReadyNotifyTask(this, cb));
    }
    
    private void notifyConnectState(PendingMessage pendingMessage, boolean state) {
        ConnectionStateCallback cb = ((ConnectionStateCallback)pendingMessage.payload);
        pendingMessage.handler.post(new BoolResultTask(this, cb, state));
    }

    private void notifyFocusAll(boolean focused, FocusState status) {
        for (PendingMessage pendingMessage : listeners) if (pendingMessage.type == 4) notifyFocusState(pendingMessage, focused, status);
    }

    /**
     * Each overload maps its callback type to the numeric listener type and queues the
     * registration, so it takes effect when run() next takes a task; post() may block while
     * another task is waiting in the queue.
     */
    public final void addListener(Handler handler, CaptureCountdownCallback countdownListener) {
        enqueueRegistration(8, handler, countdownListener);
    }

    public final void addListener(Handler handler, BusyCallback busyListener) {
        enqueueRegistration(9, handler, busyListener);
    }

    public final void addListener(Handler handler, CaptureStateCallback captureStateListener) {
        enqueueRegistration(5, handler, captureStateListener);
    }

    public final void addListener(Handler handler, CommunicationErrorCallback failureListener) {
        enqueueRegistration(7, handler, failureListener);
    }

    public final void addListener(Handler handler, DeviceCheckCallback connectedListener) {
        enqueueRegistration(1, handler, connectedListener);
    }

    public final void addListener(Handler handler, ConnectionStateCallback connectionStateListener) {
        enqueueRegistration(2, handler, connectionStateListener);
    }
    
    public final void addListener(Handler handler, FocusStateCallback focusStateListener) {
        enqueueRegistration(4, handler, focusStateListener);
    }

    public final void addListener(Handler handler, AfPointsCallback afPointsListener) {
        enqueueRegistration(10, handler, afPointsListener);
    }

    public final void addListener(Handler handler, CameraStateCallback cameraStateListener) {
        enqueueRegistration(11, handler, cameraStateListener);
    }

    public final void addListener(Handler handler, ObjectAddedCallback objectListener) {
        enqueueRegistration(6, handler, objectListener);
    }

    public final void addListener(Handler handler, PropertyValueCallback propertyValueListener) {
        enqueueRegistration(3, handler, propertyValueListener);
    }
    
    public final void addListener(Handler handler, PtpEventListener eventListener) {
        enqueueRegistration(12, handler, eventListener);
    }

    private void enqueueRegistration(int registrationId, Handler handler, Object listener) {
        post(new RegisterListenerTask(this, registrationId, handler, listener));
    }

    /**
     * Fields are assigned before start(), so run() sees the power manager, camera id and catalog;
     * the USB receiver is registered only after the thread has started.
     */
    public final void start(Context context, int cameraId, Controller catalog) {
        this.context = context;
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        this.cameraId = cameraId;
        this.catalog = catalog;
        
        start();

        // Listens for two package-defined actions and for USB detachment, all handled by
        // UsbEventReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("eu.chainfire.libdslr.PTPServiceThread.Connected");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("eu.chainfire.libdslr.PTPService.USBDeviceAccess");
        
        usbReceiver = new UsbEventReceiver(this);
        
        this.context.registerReceiver(usbReceiver, filter);
    }

    @Override
    public final void run() {
        super.run();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        synchronized (syncLock) {
            running = true;
        }
        stopRequested = false;

        // Both wake locks are created once here and toggled by updateWakeLocks() on every loop
        // pass; the finally block releases any that are still held.
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DSLR Controller Partial Wakelock");
        brightWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DSLR Controller Bright Wakelock");

        connector = PtpDeviceFinder.getInstance();
        // The initial connect uses searches 15, which has bit 2 set. With native USB available, a
        // failed first search is retried up to 20 times at 250 ms intervals, about 5 s. This call
        // also performs the start handshake with waitForStart().
        connect(true, 15, false);
        
        streamServer = new StreamServer(this);
        
        try {
            while(true) {
            
                if (stopRequested) {
                    break;
                }

                // Poll mode applies while an idle or a shutdown deadline is armed; since each is
                // either 0 or an uptime value, the sum is positive when either one is set.
                boolean pollMode = (idleDeadline + shutdownDeadline) > 0;
                Runnable task = null;
            
                updateWakeLocks();
            
                try {
                    if (pollMode) {
                        // The deadlines are disarmed once their condition clears: a frame handler
                        // plus listener cancels the idle timeout, and any registered listener
                        // cancels the automatic shutdown.
                        if ((idleDeadline > 0) && ((handler != null) && (frameListener != null))) idleDeadline = 0;
                        if ((shutdownDeadline > 0) && (listeners.size() > 0)) shutdownDeadline = 0;
                        pollMode = (idleDeadline + shutdownDeadline) > 0;
                    }
                
                    if (pollMode) {
                        // Idle timeout: drops the frame target and switches live view off, then
                        // disarms.
                        if ((idleDeadline > 0) && (SystemClock.uptimeMillis() > idleDeadline)) { resetConnection(); idleDeadline = 0; }

                        if ((shutdownDeadline > 0) && (SystemClock.uptimeMillis() > shutdownDeadline)) {
                            // The service is stopped only when currentActivity still equals
                            // previousActivity. In either case currentActivity is cleared, and if
                            // the service was not stopped the deadline stays armed, so the test
                            // repeats on the next pass.
                            if (currentActivity == previousActivity) {
                                PtpDeviceFinder.log(String.format(Locale.ENGLISH, "automatic shutdown (%d)", Thread.currentThread().getId()));
                                PTPService.stopPtpService(context);
                                shutdownDeadline = 0;
                            }
                        
                            currentActivity = null;
                        }

                        // Waits at most 100 ms, so the deadlines are rechecked about ten times a
                        // second.
                        task = taskQueue.poll(100, TimeUnit.MILLISECONDS);
                    } else {
                        int deadline;
                        if ((connected) && (session != null)) {
                            try {
                                // A failure reading the poll delay ends the loop, and the finally
                                // block then disconnects the device.
                                deadline = session.getRemainingPollDelay();
                            } catch (Exception e) {
                                stopRequested = true;
                                break;
                            }
                            // While the PTP/IP server is active, no frames are pulled. If
                            // processRequests() returns true, the queue is only checked without
                            // waiting so that requests keep being served; otherwise the thread
                            // waits until the next event poll is due.
                            if (ptpIpServerRunning) {
                                if (!ptpIpServer.processRequests()) {
                                    task = taskQueue.poll(deadline, TimeUnit.MILLISECONDS);
                                } else {
                                    task = taskQueue.poll(0, TimeUnit.MILLISECONDS);
                                }
                            } else {
                                // Live view shortens the wait to the next frame: with a poll delay
                                // of 50 ms and a frame due in 20 ms, the queue wait is 20 ms.
                                int frameDeadline = session.getFrameDelayRemaining();
                                if (liveViewEnabled) if (frameDeadline < deadline) deadline = frameDeadline; 
                                // When a frame is due, buffers are free and a frame target exists,
                                // a waiting task runs first. Otherwise a frame transfer starts and
                                // task stays null, so nothing else runs on this pass.
                                if ((liveViewEnabled) && (frameDeadline == 0) && (session.hasFreeBuffers())) {
                                    if ((handler != null) && (frameListener != null)) {
                                        if (taskQueue.peek() != null) {
                                            task = taskQueue.poll(0, TimeUnit.MILLISECONDS);
                                        } else {
                                            task = startFrameTransfer();
                                        }
                                    } else {
                                        task = taskQueue.poll(deadline, TimeUnit.MILLISECONDS);
                                    }
                                } else {                                    
                                    task = taskQueue.poll(deadline, TimeUnit.MILLISECONDS);
                                }
                            }
                        } else {
                            // While disconnected, the thread blocks until some task is posted,
                            // such as a registration or a ShutdownTask.
                            task = taskQueue.take();
                        }
                    }
                } catch (Exception e) {
                    // Interrupted waits and other errors are logged, and the pass continues with
                    // no task.
                    PtpDeviceFinder.logException(e);
                }
            
                if (task != null) {
                    task.run();
                    // A task that set pendingUpdate starts a focus burst. Camera-state listeners
                    // are told first, then burstCount steps of driveFocus(sampleCount) run, with
                    // the state sent and a frame started between steps.
                    if (connected && pendingUpdate) {
                        int oldPriority = Thread.currentThread().getPriority();
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        try {
                            notifyCameraAll();
                            long start = SystemClock.elapsedRealtime();
                            long burst = 0;
                            while (burstCount > 0) {
                                session.driveFocus(sampleCount);
                                burstCount--; burst++;
                                if (burstCount > 0) {
                                    notifyCameraAll();
                                    if (session.getFrameDelayRemaining() == 0) {
                                        startFrameTransfer();
                                    }
                                    // Steps are timed from the burst start rather than from each
                                    // other, so lag does not accumulate; with 125 ms spacing the
                                    // third step is due at start+250 ms. While more than 16 ms
                                    // remain, the thread sleeps for half the remainder, at most
                                    // 100 ms, then spins for the rest. For example, 120 ms left
                                    // sleeps 60, 30 and 15 ms, then spins.
                                    long next = start + (burstIntervalMs * burst);
                                    int delay = (int)(next - SystemClock.elapsedRealtime());
                                    while (delay > 16) { SystemClock.sleep(Math.min(100, delay / 2)); delay = (int)(next - SystemClock.elapsedRealtime()); }
                                    while (delay > 0) { delay = (int)(next - SystemClock.elapsedRealtime()); }
                                }
                            }
                            // Clearing pendingUpdate before the final notice lets camera-state
                            // listeners see the burst as finished, with burstCount 0.
                            pendingUpdate = false;
                            notifyCameraAll();
                        } finally {
                            // Restores the priority even if a burst step throws.
                            Thread.currentThread().setPriority(oldPriority);
                        }
                    }
                }

                if ((connected) && (session != null)) {
                    // Camera events are polled only when due and while no PTP/IP client is
                    // connected. When pollEvents() reports a change, property 0xD105 is read and
                    // its value is dispatched under code 0.
                    if (!((ptpIpServer != null) && (ptpIpServer.isConnected())) && (session.getRemainingPollDelay() == 0) && session.pollEvents()) { 
                        CameraProperty focusChange = session.getProperty(0xD105L);
                        if (focusChange != null) dispatchProperty(0, focusChange.value);
                    }
                    // refreshFocusState runs once the session reports no settle time remaining.
                    if (session.getRemainingSettleTime() == 0) session.refreshFocusState();
                }
            }
        } finally {
        
            // Cleanup order: stop streaming, then release the device (which also notifies
            // connection-state listeners), then drop the wake locks, and last clear running under
            // syncLock, the signal shutdown() waits for.
            streamServer.shutdown();
        
            disconnect();
        
            if (partialWakeLock.isHeld()) partialWakeLock.release();
            if (brightWakeLock.isHeld()) brightWakeLock.release();

            synchronized (syncLock) {
                running = false;
            }
        }
    }
    
    /**
     * Returns null so that the loop has no task to run after it starts a frame transfer.
     */
    private Runnable startFrameTransfer() {
        session.startFrameTransfer(new FrameReceiver(this));
        return null;
    }
    
    /**
     * The isHeld checks keep acquire and release paired, since Android wake locks are reference
     * counted by default. The partial lock is held while connected, the bright screen lock only
     * while connected with live view on.
     */
    private void updateWakeLocks() {
        if (connected) {
            if (!partialWakeLock.isHeld()) partialWakeLock.acquire();
            if (liveViewEnabled) {
                if (!brightWakeLock.isHeld()) brightWakeLock.acquire();
            } else {
                if (brightWakeLock.isHeld()) brightWakeLock.release();
            }
        } else {
            if (brightWakeLock.isHeld()) brightWakeLock.release();
            if (partialWakeLock.isHeld()) partialWakeLock.release();
        }
    }

    /**
     * Needs a session whenever liveViewEnabled is true. Sets ready, drops the frame target and
     * turns live view off.
     */
    private void resetConnection() {
        synchronized (syncLock) {
            ready = true;
        }
        handler = null;
        frameListener = null;
        if (liveViewEnabled) {
            session.setLiveViewMode(LiveViewMode.OFF);
            liveViewEnabled = false;
        }
    }

    /**
     * Blocks while the one-slot queue is full; it logs and returns false only if the put fails,
     * for example on interruption.
     */
    public final boolean post(Runnable task) {
        try {
            taskQueue.put(task);
            return true;
        } catch (Exception e) {
            PtpDeviceFinder.logException(e);
            return false;
        }
    }

    final void notifyCommunicationError(PendingMessage pendingMessage) {
        CommunicationErrorCallback cb = ((CommunicationErrorCallback)pendingMessage.payload);
        pendingMessage.handler.post(new CommunicationErrorTask(this, cb));
    }

    /**
     * Posts the (capturing, failed) pair to each type-5 listener.
     */
    private void notifyCaptureState(boolean capturing, boolean failed) {
        for (PendingMessage pendingMessage : listeners) {
            if (pendingMessage.type == 5) {
                CaptureStateCallback cb = ((CaptureStateCallback)pendingMessage.payload);
                pendingMessage.handler.post(new DualBoolTask(this, cb, capturing, failed));
            }
        }
    }

    /**
     * Brackets focusWithTimeout with capture-state notices: (true, false) before, then (false,
     * false) on success or (false, true) on failure. Without a connection or session it returns
     * false and sends no notices.
     */
    public final boolean halfPress(boolean focus, int timeout) {
        boolean ok = false;
        if (connected) {
            if (session != null) {
                notifyCaptureState(true, false);
                if (ok = session.focusWithTimeout(focus, timeout)) {
                    notifyCaptureState(false, false);
                } else {
                    notifyCaptureState(false, true);
                }
            }
        }
        return ok;
    }
    
    /**
     * A null info is posted as it is; register() sends one after replaying the pending objects.
     */
    void notifyObjectAdded(PendingMessage pendingMessage, ObjectInfo info) {
        ObjectAddedCallback cb = ((ObjectAddedCallback)pendingMessage.payload);
        pendingMessage.handler.post(new ObjectAddedTask(this, cb, info));
    }
    
    public final boolean connect(boolean start, int searches, boolean useForSelf) {
        boolean ok = false;
        CameraDevice d= null;
        // One-element out-parameter that findDevice fills in to report whether it saw devices
        // lacking permission.
        boolean[] werePermissionDevices = new boolean[1];
        int v = 0;

        // Snapshots cameraId and clears the failure flags under syncLock, the lock their getters
        // read under.
        synchronized (syncLock) {
            v = cameraId;
            connectFailed = false;
            permissionNeeded = false;
        }
        
        d = connector.findDevice(context, v, searches, useForSelf, werePermissionDevices);

        // Retries only when native USB is available, searches has bit 2 set, this is the starting
        // connect and nothing was found: up to 20 more searches 250 ms apart. An exception in a
        // search or in the sleep ends the retries.
        if (PtpDeviceFinder.isNativeUsbAvailable(context) && ((searches & 2) != 0) && (start) && (d == null)) {
            int attempt = 0;
            while (attempt < 20) {
                try { 
                    d = connector.findDevice(context, v, searches, useForSelf, werePermissionDevices);
                    if (d != null) {
                        break;
                    }
                } catch (Exception e) { 
                    break;
                }
                try {
                    Thread.sleep(250);
                    attempt++;
                } catch (Exception e) {
                    break;
                }
            }
        }

        // permissionNeeded is raised only when no device was found and some device needed
        // permission.
        if ((d == null) && (werePermissionDevices[0])) {
            synchronized (syncLock) {
                permissionNeeded = true;
            }
        }        

        synchronized (syncLock) {
            camera = d;
        }
        if (camera == null) {
            if (start) {
                if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] START NOTIFY");
                // Start handshake: waits until waitForStart() is inside waitLock before notifying,
                // otherwise notifyAll could run first and the waiter would block forever. This
                // runs whether or not a device was found.
                while (!startWaiting) { try { Thread.sleep(16); } catch (Exception e) { } }
                synchronized(waitLock) { waitLock.notifyAll(); }
                if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] /START NOTIFY");
            }
        } else {
            if (camera != null) {
                // The found device's id replaces cameraId, so later searches target the same
                // device.
                deviceId = camera.getDeviceId();
                synchronized (syncLock) {
                    cameraId = deviceId;
                }
                if (start) {
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] START NOTIFY");
                    while (!startWaiting) { try { Thread.sleep(16); } catch (Exception e) { } }
                    synchronized(waitLock) { waitLock.notifyAll(); }
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] /START NOTIFY");
                }
                ((PTPService)context).syncThreads();
                if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] CONNECT " + deviceId);
                Intent intent = new Intent();
                intent.setAction(context.getPackageName() + ".LaunchFromPermission");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("showcopyright", true);
                // If preparing the device with this launch intent fails, startPending is set for
                // connection-state listeners and connect returns false.
                if (!camera.prepareDeviceWithIntent(context, intent)) {
                    startPending = true;
                } else {
                    // initDevice receives the adapters that route device callbacks back into this
                    // controller; a false result sets connectFailed for isConnectFailed().
                    if (!camera.initDevice(
                            context,
                            new PropertyChangeListener(this),
                            new CountdownEventListener(this),
                            new ControllerCallbacks(this),
                            new FailureCallbacks(this),
                            new FlagSettingListener(this),
                            new EventDispatcher(this),
                            new StoreRequestListener(this)
                        )) {
                        synchronized (syncLock) {
                            connectFailed = true;
                        }
                    } else {
                        cameraInfo = camera.getSession();
                        session = camera.getCamera();
                        // The controller counts as connected only when getSession() returned a
                        // value; connection and property listeners are told at once.
                        if (cameraInfo != null) {
                            connected = true;
                            updateWakeLocks();
                            notifyConnectedAll();
                            notifyPropertiesAll();
                            ok = true;
                        }
                    }
                }
            }
        }

        // sessionActive is set after every attempt, whether it succeeded or not.
        synchronized (stateLock) {
            sessionActive = true;
        }

        // Any failure clears all connection fields, including a camera that was found but never
        // initialized.
        if (!ok) {
            camera = null;
            deviceId = 0;
            connected = false;
            cameraInfo = null;
            session = null;
        }
        
        return ok;
    }
    
    /**
     * Does nothing without a camera. A connected device is released, otherwise it is shut down.
     * Connection-state listeners receive startPending's value, read before that flag is cleared.
     */
    public final void disconnect() {
        if (camera != null) {
            resetConnection();
            if (connected) camera.releaseDevice(); else camera.shutdown();
            camera = null;
            connected = false;
            cameraInfo = null;
            session = null;
            boolean state = startPending;
            for (PendingMessage pendingMessage : listeners) {
                if (pendingMessage.type == 2) {
                    notifyConnectState(pendingMessage, state);
                }
            }
            deviceId = 0;
            startPending = false;
        }
    }

    /**
     * A full press reports capture start, then locks AF through setAfLock(true), and reports
     * (false, true) if that fails. A release is skipped after a session command failure; otherwise
     * it unlocks and reports the end, flagged as failed if unlocking fails. Outcomes reach callers
     * through capture-state listeners.
     */
    public final boolean pressShutter(boolean full, boolean ignoreafversion) {
        if (connected) {
            if (session != null) {
                if (full) {
                    notifyCaptureState(true, false);
                    if (!(session.setAfLock(true, ignoreafversion))) {
                        notifyCaptureState(false, true);
                    }
                } else {
                    if (!session.commandFailed) {
                        if (session.setAfLock(false, ignoreafversion)) {
                            notifyCaptureState(false, false);
                        } else {
                            notifyCaptureState(false, true);
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Same press and release sequence as pressShutter, but using lockAfFast.
     */
    public final boolean pressRecord(boolean full, boolean ignoreafversion) {
        if (connected) {
            if (session != null) {
                if (full) {
                    notifyCaptureState(true, false);
                    if (!(session.lockAfFast(true, ignoreafversion))) {
                        notifyCaptureState(false, true);
                    }
                } else {
                    if (!session.commandFailed) {
                        if (session.lockAfFast(false, ignoreafversion)) {
                            notifyCaptureState(false, false);
                        } else {
                            notifyCaptureState(false, true);
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void clearSession() {
        synchronized (stateLock) {
            sessionActive = false;
        }
    }
    
    public static boolean isSessionActive() {
        synchronized (stateLock) { 
            return sessionActive; 
        }
    }
    
    /**
     * For each property listener, looks up the property and computes l. l is the option count when
     * the value is among the options or when the option list is empty (giving 0); otherwise it is
     * 0. For example, options {1,2,3} with value 2 give 3, and value 5 gives 0; an unknown code
     * gives 0.
     */
    private void dispatchProperty(long code, long value) {
        for (PendingMessage pendingMessage : listeners) {
            if (pendingMessage.type == 3) {
                CameraProperty p = session.getProperty(code);
                int l = 0;
                if (p != null) {
                    boolean found = false;
                    if (p.options.length > 0) {
                        for (int f = 0; f < p.options.length; f++) if (p.options[f] == value) found = true;
                    } else {
                        found = true;
                    }
                    if ((found) || (code == 0xD1B8)) {  // this property always reports its value count
                        l = p.options.length;
                    }
                }
                handleProperty(pendingMessage, code, value, l);
            }
        }
    }

    /**
     * Updates controller state for a few property codes, then posts (code, value, l) to this
     * listener.
     */
    private void handleProperty(PendingMessage pendingMessage, long code, long value, int l) {
        if (code == 53690L) {
            liveViewAfMode = (int)value;
        } else if (code == 53506L) {
            shutterSpeed = (int)value;
        } else if (code == 53693L) {
            // Focus start: value 1 while idle moves focusState to 1 and tells focus listeners that
            // focusing began, with status None.
            if ((value == 1) && (focusState == 0)) {
                focusState = 1;
                notifyFocusAll(true, FocusState.None);
            }
        } else if (code == 53715L) {
            // Counts AF-point updates only in liveViewAfMode 0. After a focus start, the first
            // update makes focusState 2 and ends with Focus if any point is focused; otherwise the
            // next update makes it 3 and ends with Focus or Fail. Every update is also sent to
            // AF-point listeners.
            if (liveViewAfMode == 0) {
                if (focusState > 0) focusState++;
                FocusArea[] v = session.afPoints;
                for (PendingMessage p : listeners) if (p.type == 10) notifyAfPoints(p, v);
                boolean focused = false;
                for (int i = 0; i < session.afPoints.length; i++) {
                    if (session.afPoints[i].state == FocusState.Focus) {
                        focused = true;
                        break;
                    }
                }
                if ((focusState == 3) || ((focusState == 2) && (focused))) {
                    focusState = 0;
                    notifyFocusAll(false, (focused ? FocusState.Focus : FocusState.Fail));
                    focusStatus = (focused ? FocusState.Focus : FocusState.Fail);
                } else {
                    // When idle, losing a previous Focus is reported as (false, None); focusStatus
                    // then tracks whether any point is focused.
                    if (focusState == 0) {
                        if ((focusStatus == FocusState.Focus) && (!focused)) {
                            notifyFocusAll(false, FocusState.None);
                        }
                        focusStatus = (focused ? FocusState.Focus : FocusState.None);
                    } else {
                        focusStatus = (focused ? FocusState.Focus : FocusState.None);    
                    }
                }
            }
        } else if (code == 53509L) {
            // Sets live view mode ON again while live view is enabled.
            if (liveViewEnabled) session.setLiveViewMode(LiveViewMode.ON);
        }

        PropertyValueCallback cb = ((PropertyValueCallback)pendingMessage.payload);
        pendingMessage.handler.post(new LongPairTask(this, cb, code, value, l));
    }

    /**
     * Replays every INT or INT_ENUM property through handleProperty with its full option count,
     * skipping the membership check that dispatchProperty applies.
     */
    private void notifyCurrentProperties(PendingMessage pendingMessage) {
        if (session != null) {
            for (long property : session.getPropertyCodes()) {
                CameraProperty p = session.getProperty(property);
                if (p != null) {
                    if ((p.type == PropertyType.INT) || (p.type == PropertyType.INT_ENUM)) {
                        handleProperty(pendingMessage, p.id, p.value, p.options.length);  
                    }
                }
            }
        }
    }

    private void notifyBusy(PendingMessage pendingMessage, boolean state) {
        BusyCallback cb = ((BusyCallback)pendingMessage.payload);
        pendingMessage.handler.post(new BoolArgTask(this, cb, state));
    }

    /**
     * Blocks the caller until connect() with start true notifies waitLock; startWaiting is set
     * inside the lock, so connect()'s spin sees it before it notifies.
     */
    public final void waitForStart() {
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] START WAIT");
        synchronized (waitLock) {
            startWaiting = true;
            try { waitLock.wait(); } catch (Exception e) { }
        }
        startWaiting = false;
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] /START WAIT");
    }
    
    /**
     * pendingUpdate and burstCount are read at this moment, so the task carries the burst state as
     * of the call.
     */
    private void notifyCameraState(PendingMessage pendingMessage) {
        CameraStateCallback cb = ((CameraStateCallback)pendingMessage.payload);
        pendingMessage.handler.post(new BoolIntArgTask(this, cb, pendingUpdate, burstCount));
    }

    public final boolean isConnectFailed() {
        synchronized (syncLock) {
            return connectFailed;
        }
    }
    
    public final boolean isPermissionNeeded() {
        synchronized (syncLock) {
            return permissionNeeded;
        }
    }
    
    /**
     * Returns camera.isReady() under syncLock, or false when there is no camera.
     */
    public final boolean isBusy() {
        synchronized (syncLock) {
            return (camera == null ? false : camera.isReady());
        }
    }
    
    /**
     * Must be called from a thread other than the controller thread: it posts ShutdownTask, then
     * sleeps in 4 ms steps until run() clears running. A UsbPtpSession camera first gets a
     * ResetTask queued ahead of the stop.
     */
    public final void shutdown() {
        if (camera instanceof UsbPtpSession) {
            post(new ResetTask(this));
        }
        
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        
        post(new ShutdownTask(this));
        boolean done = false; 
        while (!done) {
            synchronized (syncLock) {
                done = !running;
            }
            if (!done) {
                try {
                    Thread.sleep(4);
                } catch (Exception e) {
                    PtpDeviceFinder.logException(e);
                }
            }
        }
    }

}
