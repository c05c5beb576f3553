package eu.chainfire.libdslr;

import android.app.Activity;
import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Binder between the application and PTPService
 */
public final class DslrBinder extends Binder {
	private PTPService		service					= null;
	/**
	 * Set only by selectCamera(); null until then, or when no camera matches the selected id.
	 */
	private DslrController	camera					= null;
	private int				cameraId				= 0;
	/**
	 * Guards shutdownRequested, which requestCancel() sets while startCapture() polls it on
	 * another thread.
	 */
	private Integer			lock					= new Integer(0);
	private boolean			shutdownRequested		= false;
	private Controller		controller				= null;
	private ArrayList<ListenerEntry> listeners			= new ArrayList<ListenerEntry>();

	/**
	 * Constructor
	 * 
	 * @param service The PTPService instance
	 * @param controller The controller instance this is bound to
	 */
	public DslrBinder(PTPService service, Controller controller) {
		super();
		this.service		= service;
		this.controller		= controller;
	}

	/**
	 * Hands the query to its camera and waits for the result
	 * 
	 * @param query CameraQuery instance of the request
	 * @return Result of the query
	 */
	private static Object awaitResult(CameraQuery query) {
		// Blocks the calling thread until the camera thread marks the query done, rechecking every
		// 1 ms. An interrupt ends the wait early and returns whatever result holds, which may
		// still be null.
		query.camera.post(query);
		try {
			while (true) {
				synchronized (query) {
					if (query.done) break;
					query.wait(1);
				}
			}
		} catch (InterruptedException e) {
			PtpDeviceFinder.logException(e);
		}
		
		synchronized (query) {
			return query.result;
		}
	}

	/**
	 * A null listener removes matching entries, with 0 and null acting as wildcards for code and
	 * handler. Otherwise any entry for the same code and handler is dropped first, so each pair
	 * keeps one listener.
	 */
	private void updateListeners(int eventCode, Handler handler, Object listener) {
		if (listener == null) {
			// Walks backwards so removing by index never skips the next entry.
			for (int i = listeners.size() - 1 ; i >= 0 ; i--) {
				ListenerEntry e = listeners.get(i);
				if (((eventCode == 0) || (eventCode == e.eventCode)) && ((handler == null) || e.handler.equals(handler))) {
					listeners.remove(i);
				}
			}
		} else {
			updateListeners(eventCode, handler, null);
			listeners.add(new ListenerEntry(this, eventCode, handler, listener));
		}
	}

	/**
	 * Hands a task to its camera
	 * 
	 * @param task CameraTask to be executed
	 */
	private static void dispatch(CameraTask task) {
		task.camera.post(task);
	}
	
	private DslrController findCamera(int cameraId) {
		synchronized (service.getLock()) {
			// A single camera is returned whatever its id. With several, the first with a matching
			// id is returned, or null if none match. The addListener overloads use the result
			// directly.
			if (service.getThreads().size() == 1) {
				return service.getThreads().get(0);
			} else {
				for (DslrController camera : service.getThreads()) {
					if (camera.getCameraId() == cameraId) {
						return camera;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Tells the binder to cancel the startCapture() call
	 */
	public void requestCancel() {
		synchronized (lock) {
			shutdownRequested = true;
		}
	}

	public void notifyCameraEvent(int eventCode) {
		// listeners from startCapture() are kept under event code 1
		for (ListenerEntry e : listeners) {
			if (e.eventCode == 1) {
				e.handler.post(new NotifyCameraEventRunnable(this, (DslrListener)e.listener, eventCode));
			}
		}
	}

	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, CaptureCountdownCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, BusyCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, CaptureStateCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, CommunicationErrorCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, DeviceCheckCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, ConnectionStateCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, FocusStateCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, AfPointsCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, CameraStateCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, ObjectAddedCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, PropertyValueCallback listener) {
		findCamera(cameraId).addListener(handler, listener);
	}
	
	/**
	 * Registers a listener on the camera with the given id
	 * 
	 * @param cameraId Id of the camera
	 * @param handler Handler for the listener
	 * @param listener Listener to register
	 */
	public void addListener(int cameraId, Handler handler, PtpEventListener listener) {
		findCamera(cameraId).addListener(handler, listener);
	}

	/**
	 * Removes a shutdown scheduled using scheduleShutdown()
	 * 
	 * @param activity The Activity instance to store on each camera
	 */
	public void cancelAutomaticShutdown(Activity activity) {
		PtpDeviceFinder.log(String.format("cancelling automatic shutdown ..."));
		synchronized (service.getLock()) {
			for (DslrController camera : service.getThreads()) {
				PtpDeviceFinder.log(String.format("cancelling automatic shutdown (%d)", camera.getId()));
				camera.previousActivity = activity;
				// The deadline is stored as the negated uptime plus 1000 ms. For example, uptime
				// 5000 gives -6000, so the value is always negative.
				camera.shutdownDeadline = -(SystemClock.uptimeMillis() + 1000L);
			}
		}
	}

	/**
	 * Unregisters the listeners and schedules the shutdown of every camera
	 * 
	 * @param handler Handler whose listeners are unregistered
	 * @param delayMs Delay in ms before shutdown; values <= 0 use the default
	 * @param activity Activity instance to store on each camera
	 */
	public void scheduleShutdown(Activity activity, Handler handler , final int delayMs) {
		// With a null listener this only drops this handler's code-1 listeners and returns. wait,
		// searches and useForSelf are ignored on that path.
		startCapture(handler, null, false, 15, false);
		synchronized (service.getLock()) {
			for (DslrController camera : service.getThreads()) {
				// Each camera applies the new deadlines on its own thread through the posted task.
				dispatch(new ShutdownDelayTask(this, camera, handler, delayMs, activity));
			}
		}
	}
	
	public void capture(final boolean enabled) {
		dispatch(new CaptureTask(this, camera, enabled));
	}
	
	public void captureBulb(boolean enabled, boolean save) {
		dispatch(new BulbCaptureTask(this, camera, enabled, save));
	}

	/**
	 * Connects the camera and registers the listener
	 * 
	 * @param handler Handler to post the listener callbacks to
	 * @param listener Listener to register; null unregisters and returns false
	 * @param wait Whether to connect on the main camera thread first and wait
	 *            for it
	 * @param searches Searches passed on to the connect call
	 * @param useForSelf Flag passed on to the connect call
	 * @return Whether any camera is busy; false if cancelled through
	 *         requestCancel()
	 */
	public boolean startCapture(Handler handler, DslrListener listener, boolean wait, int searches, boolean useForSelf) {
		boolean inUse = false;

		// Clears any earlier cancel, so only a requestCancel() made during this call aborts it.
		if (listener != null) {
			synchronized (lock) {
				shutdownRequested = false;
			}

			if (wait) {
				final boolean[] done = { false };
				final Object sync = new Object();
				// The session is cleared before the connect is posted, so the session check below
				// cannot pass on a session from before this call.
				DslrController.clearSession();
				synchronized (service.getLock()) {
					final DslrController camera = service.getMainThread();
					camera.post(new SignalRunnable(this, camera, searches, useForSelf, sync, done));
				}
				// Polls every 16 ms until SignalRunnable sets done under sync. requestCancel()
				// does not end this wait.
				while (true) {
					try {
						Thread.sleep(16);
					} catch (Exception e) {
					}
					synchronized (sync) {
						if (done[0])
							break;
					}
				}
			}
			// Waits for an active session. requestCancel() ends the wait, resets the flag and
			// returns false.
			while (true) {
				if (DslrController.isSessionActive())
					break;
				try {
					Thread.sleep(16);
				} catch (Exception e) {
				}
				synchronized (lock) {
					if (shutdownRequested) {
						shutdownRequested = false;
						return false;
					}
				}
			}
		} else {
			updateListeners(1, handler, listener);
			return false;
		}

		synchronized (service.getLock()) {
			// Registers the listener under code 1, replacing any earlier one for this handler.
			updateListeners(1, handler, listener);
			if ((handler != null) && (listener != null)) {
				final int count = service.getThreads().size();
				for (int i = 0; i < count; i++) {
					final DslrController c = service.getThreads().get(i);
					// A camera with id 0 can only report a permission request and never counts as
					// busy.
					if (c.getCameraId() == 0) {
						if (listener != null) {
							if (c.isPermissionNeeded()) {
								handler.post(new NotifyPermissionNeededRunnable(this, listener, c.getCameraId()));
							}
						}
						continue;
					}
					// A busy camera sets the return value and is reported through onDeviceAdded
					// with its id. A failed connect is reported only for cameras that are not
					// busy.
					if (c.isBusy()) {
						inUse = true;
						if (listener != null) {
							handler.post(new ListenerEventRunnable(this, listener, c.getCameraId()));
						}
					} else if (c.isConnectFailed()) {
						if (listener != null) {
							handler.post(new NotifyConnectFailedRunnable(this, listener, c.getCameraId()));
						}
					}
				}
			}
		}

		return inUse;
	}

	/**
	 * Returns basic camera information
	 * 
	 * @return Camera information
	 */
	public DeviceInfo getDeviceInfo() {
		// Blocks until the selected camera's thread answers.
		return (DeviceInfo)awaitResult(new DeviceInfoQuery(this, camera));
	}
	
	public void captureContinuous(boolean enabled, boolean save) {
		dispatch(new ContinuousCaptureTask(this, camera, enabled, save));
	}
	
	public void selectCamera(int id) {
		// The id is kept even when no camera matches and camera becomes null.
		cameraId = id;
		camera = findCamera(id);
	}
	
	public boolean isConnected() {
		return (Boolean)awaitResult(new ConnectedCheck(this, camera));
	}
	
	public boolean isControllerReady() {
		return controller.isReady();
	}

}
