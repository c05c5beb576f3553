package eu.chainfire.libdslr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * PTP service
 * 
 * Holds the DslrController threads, one per connected camera, and
 * maintains the notification icon while the service is running.
 */
public class PTPService extends Service {
	private boolean connected = false;

	// support multiple controllers
	private ArrayList<DslrController> threads = null; 
	/**
	 * Guards the threads list. getLock hands out this same object, so outside code iterating
	 * getThreads must synchronize on it.
	 */
	private Integer lock = 0;
	
	/**
	 * Start service, bind to it, and return a connection
	 * object through which communication with the service may be
	 * initiated.
	 * 
	 * @param context Any context, to bind to the server
	 * @param handler Handler running on UI thread where runnable is dispatched
	 * @param runnable Runnable to be invoked when service has been bound
	 * @return Object to communicate with the service, or null on failure
	 */
	public static DslrServiceConnection startAndBind(Context context, Handler handler, Runnable runnable) {
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("Starting service");

		DslrServiceConnection conn = null;

		Intent service;
		service = new Intent(PTPService.class.getName());
		service.setComponent(new ComponentName(context.getPackageName(), PTPService.class.getName()));
		// The service is bound only after startService has found it. A null result from either
		// step makes this method return null.
		if (context.startService(service) != null) {
            conn = new DslrServiceConnection(handler, runnable);
            service = new Intent(PTPService.class.getName());
            service.setComponent(new ComponentName(context.getPackageName(), PTPService.class.getName()));
            // Flags 0 means the bind does not create the service, which is why it is started
            // first.
            if (!context.bindService(service, conn, 0)) {
            	conn = null;
            }
		}

		return conn;
	}
	
	/**
	 * Create thread
	 * 
	 * @param pos Camera id (0=primary/main thread)
	 * @return new DslrController thread
	 */
	private synchronized DslrController createThread(int pos) {
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] NEW: " + String.valueOf(pos));
		
		DslrController ptp = new DslrController();
		ptp.start(this, pos, controller);
		
		// getMainThread takes element 0, so the main thread must be created before any camera
		// thread.
		if (pos == 0) {
			synchronized (lock) {
				threads.add(ptp);
			}
		} else {
			threads.add(ptp);
			// Bound clients are told about the new camera before its controller has finished
			// starting.
			binder.notifyCameraEvent(pos);
		}
		
		// Blocks the caller until the controller reports that it has started.
		ptp.waitForStart();
		
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[THREAD] /NEW");

		return ptp;
	}
	
    public static void stopPtpService(Context context) {
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("Stopping service");
    	Intent service = new Intent(PTPService.class.getName());
    	service.setComponent(new ComponentName(context.getPackageName(), PTPService.class.getName()));
    	context.stopService(service);
    }
    
	/**
	 * Unbind the specified connection
	 * 
	 * @param context Context to use for unbinding
	 * @param conn Connection to unbind
	 */
	public static void unbindConnection(Context context, DslrServiceConnection conn) {
		if (conn != null) context.unbindService(conn);
	}
    
    /**
     * Broadcasts that the PTPServiceThread has now claimed the USB device,
     * and PTP commands may now be executed
     * 
     * @param context Any context, to broadcast the intent
     */
    public static void broadcastConnected(Context context) {
        Intent intent = new Intent("eu.chainfire.libdslr.PTPServiceThread.Connected");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
	
    private int countThreads() {
    	int ret = 0;
    	synchronized(lock) {
    		ret = threads.size();
    	}
		return ret;
    }

    /**
     * Start the primary/hidden service thread
     */
	final synchronized DslrController startMainThread() {
		return createThread(0);
	}
    
    /**
     * Get main service thread, which is the one visible to the
     * rest of the application
     * 
     * @return Main PTP server thread
     */
	public final DslrController getMainThread() {
		// Returns null while no controller exists, including before startMainThread has run.
		if (countThreads() > 0) {
			synchronized (lock) {
				return threads.get(0);
			}
		}
		return null;
	}

	/**
	 * Get all threads in the service.
	 * 
	 * Will contain the main thread if it is running
	 * 
	 * @return Array of running threads
	 */
	public final ArrayList<DslrController> getThreads() {
		// This is the live list, not a copy. Hold getLock() while iterating it.
		return threads;
	}
	
	/**
	 * Get a lock object that can be used to safely access the array of running threads
	 * 
	 * @return lock object
	 */
	public final Object getLock() {
		return lock;
	}
	
	/**
	 * Creates a thread for every known device that does not have one yet
	 */
	public final synchronized void syncThreads() {
		// Controllers are matched to devices by camera id. Devices without a controller get a new
		// one; controllers are never removed here.
		boolean found = false;
		synchronized(lock) {
			for (CameraDevice dev : (ArrayList<CameraDevice>)PtpDeviceFinder.getInstance().getDevices()) {
				found = false;
				for (DslrController thread : threads) {
					if ((thread.getCameraId()) == dev.getDeviceId()) {
						found = true;
					}
				}
				if (!found) {
					createThread(dev.getDeviceId());
				}
			}
		}
	}

	/**
	 * The catalog and storage controller
	 */
	private Controller controller = null;
    
    /**
     * Binder returned to bound clients
     */
	private DslrBinder binder = null;
	
	/**
	 * Notification manager, holds status icon to make service non-killable
	 */
	private NotificationManager notificationManager;
	
	/**
	 * Notification object to be shown in status bar
	 */
	private Notification notification;
	
	/**
	 * Internal ID of the service start
	 */
	@SuppressWarnings("unused")
	private int startId = -1;
	
	/**
	 * Called when an activity binds to the service.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		connected = true;
		return binder;
	}
	
	@Override
	public void onCreate() {
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("Service created");
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setAction(String.format("%s.LaunchFromTaskbar", getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("showcopyright", true);
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // The icon and strings are looked up by name in the host package. If a name is missing,
        // getIdentifier returns 0 and getString throws.
        notification = new Notification(getResources().getIdentifier(getPackageName() + ":drawable/icon_service", null, null), getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_flash", null, null)), System.currentTimeMillis());
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = launchIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_title", null, null)));
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_description", null, null)));
        // A foreground notification keeps the system from killing the service while cameras are
        // connected.
        startForeground(1, notification);
        
		controller = Controller.getInstance(this);
		threads = new ArrayList<DslrController>();
		binder = new DslrBinder(this, controller);
		// The controller, the list and the binder are set before the background runnable starts
		// and before onBind can return the binder.
		new Thread(new ServiceRunnable(this)).start();
	}
	
	@Override
	public void onDestroy() {
		// Controllers are shut down before the devices they use.
		synchronized(lock) {
			for (DslrController thread : threads) {
				thread.shutdown();
			}
		}
		for (CameraDevice dev : (ArrayList<CameraDevice>)PtpDeviceFinder.getInstance().getDevices()) {
			if (dev.isReady())
				dev.shutdown();
		}
		PtpDeviceFinder.getInstance().pruneDevices(0);
		PtpDeviceFinder.getInstance();
		PtpDeviceFinder.resetInstance();
		stopForeground(true);
		notificationManager.cancelAll();
		controller.release();
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("Service destroyed");
		
		// The process is ended after teardown, so no static state carries into a later start of
		// the service.
		System.runFinalization();
		System.exit(0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A redelivered start means the process was killed earlier. The service then stops itself
		// instead of resuming; START_REDELIVER_INTENT below is what makes that redelivery happen.
		if ((flags & START_FLAG_REDELIVERY) != 0) {
			PtpDeviceFinder.log("REDELIVER");
			stopSelf(startId);
			PTPService.stopPtpService(this);
			return START_NOT_STICKY;
		} else {
			if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("Service started");
			this.startId = startId;
			return START_REDELIVER_INTENT;
		}
	}
	
	/**
	 * Called when the only or the last connected activity unbinds from the
	 * service.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		connected = false;
		super.onUnbind(intent);
		synchronized(lock) {
			for (DslrController p : threads) {
					// Each shutdown deadline is moved to at least now; a deadline already later
					// than now is kept.
					p.shutdownDeadline = Math.max(p.shutdownDeadline, SystemClock.uptimeMillis());
			}
		}
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}

}
