// Host stand-in: plays Android's part for Remote Release under Robolectric, for the launcher and the tests.
// It launches RemoteReleaseActivity, creates PTPService for real when the app binds it, runs the main looper
// with the clock following real time, reads the screen, dispatches touches and dialog clicks, and traps
// System.exit so that the app can end without ending the JVM. As Android, it unbinds and destroys the service
// when the app unbinds and stops it, routes the app's launch intents and the system's USB attach intent to the
// activities that handle them, and sends the notification's PendingIntent when it is tapped.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.security.Permission;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import eu.chainfire.libdslr.DslrController;
import eu.chainfire.libdslr.PTPService;
import eu.chainfire.remoterelease.R;
import eu.chainfire.remoterelease.RemoteReleaseActivity;

public class AppHost {
	/** Thrown in place of System.exit while a host runs */
	public static final class AppExit extends SecurityException {
		public final int status;
		AppExit(int status) { super("System.exit(" + status + ")"); this.status = status; }
	}

	private static volatile boolean trapExit = false;
	private static volatile Integer exitCalled = null;	// the first status the app called System.exit with, even where its own code caught the trap

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkPermission(Permission perm, Object context) { }
			@Override public void checkExit(int status) {
				if (!trapExit) return;
				if (exitCalled == null) exitCalled = status;
				throw new AppExit(status);
			}
		});
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<RemoteReleaseActivity> activityController;
	public ServiceController<PTPService> serviceController;
	/** Exit status once the app has called System.exit, else null */
	public Integer exitStatus = null;
	private boolean serviceDestroyed = false;
	private boolean serviceStopped = false;
	private int serviceUnbinds = 0;
	private int toastsSeen = 0;
	private long lastTick = realMillis();

	private static final int[] TEXTS = { R.id.text_model, R.id.text_shutter, R.id.text_aperture, R.id.text_iso, R.id.text_mode, R.id.text_status };
	private static final int[] BUTTONS = { R.id.image_shutter, R.id.button_autofocus, R.id.button_spam };

	private static long realMillis() { return Instant.now().toEpochMilli(); }

	/** Launches the app with the launcher intent; the service is created for real and bound by the app's own connection */
	public RemoteReleaseActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, RemoteReleaseActivity.class));
	}

	public RemoteReleaseActivity start(Intent intent) {
		DslrController.clearSession();	// a new process: no search has ended yet
		trapExit = true;
		exitCalled = null;
		// a phone with a USB host port
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		ComponentName service = new ComponentName(app, PTPService.class);
		serviceController = Robolectric.buildService(PTPService.class, new Intent().setComponent(service));
		guard(() -> serviceController.create().startCommand(0, 1));
		shadowOf(app).setComponentNameAndServiceForBindService(service, serviceController.get().onBind(new Intent().setComponent(service)));
		launch(intent);
		return activityController.get();
	}

	/** Launches a new RemoteReleaseActivity with this intent */
	private void launch(Intent intent) {
		activityController = Robolectric.buildActivity(RemoteReleaseActivity.class, intent);
		guard(() -> activityController.setup());
	}

	public RemoteReleaseActivity activity() { return activityController.get(); }

	/** Runs what is due on the main looper, with the clock moved on by the real time that passed */
	public void step() {
		step(null);
	}

	/** The same, calling back after each task that ran and after activities it started */
	public void step(Runnable afterEachTask) {
		long now = realMillis();
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, now - lastTick)));
		lastTick = now;
		while (!exited() && !shadowOf(Looper.getMainLooper()).isIdle()) {
			guard(() -> shadowOf(Looper.getMainLooper()).runOneTask());
			if (afterEachTask != null) afterEachTask.run();
		}
		playService();
		// activities that the app starts: its own launch intents reach the running activity, else a new one
		for (Intent i; !exited() && ((i = shadowOf(app).getNextStartedActivity()) != null); ) {
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) startSystemActivity(i);
			if ((i.getAction() == null) || !i.getAction().startsWith(app.getPackageName() + ".Launch")) continue;
			Intent intent = i;
			if (!activity().isDestroyed()) {
				guard(() -> activityController.newIntent(intent));
			} else {
				launch(intent);
			}
			if (afterEachTask != null) afterEachTask.run();
		}
		if (!exited() && (activityController != null) && activity().isFinishing() && !activity().isDestroyed()) {
			guard(() -> activityController.pause().stop().destroy());
		}
	}

	/** Whether the app has called System.exit; notes its status */
	private boolean exited() {
		if (exitStatus == null) exitStatus = exitCalled;
		return exitStatus != null;
	}

	/** Android's part for the service: onUnbind once the app has unbound its last connection, onDestroy once it is stopped and unbound */
	private void playService() {
		if ((exitStatus != null) || (serviceController == null) || serviceDestroyed) return;
		boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
		int unbinds = shadowOf(app).getUnboundServiceConnections().size();
		if (!bound && (unbinds > serviceUnbinds)) guard(() -> serviceController.unbind());
		serviceUnbinds = unbinds;
		if (shadowOf(app).getNextStartedService() != null) serviceStopped = false;
		if (shadowOf(app).getNextStoppedService() != null) serviceStopped = true;
		if (serviceStopped && !bound) {
			serviceDestroyed = true;
			guard(() -> serviceController.destroy());
		}
	}

	/** An intent the system sends (e.g. USB_DEVICE_ATTACHED): starts the activity that the manifest names for it */
	private void startSystemActivity(Intent intent) {
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		if (ri == null) return;
		guard(() -> {
			ActivityController<? extends Activity> c;
			try {
				c = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (c.get().isFinishing()) c.destroy(); else c.start().resume().visible();
		});
	}

	/** Whether a host runs the app (started, not yet stopped) */
	static boolean running() {
		return trapExit;
	}

	/** Steps until the condition holds, the app exits, or the time runs out; returns the condition */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		return waitFor(condition, timeoutMs, null);
	}

	/** The same, calling back after each task that ran */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs, Runnable afterEachTask) {
		long end = realMillis() + timeoutMs;
		while (!condition.getAsBoolean() && !exited() && (realMillis() < end)) {
			step(afterEachTask);
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		return condition.getAsBoolean();
	}

	/** Runs an action of the app's, noting an exit */
	public void guard(Runnable action) {
		try {
			action.run();
			exited();
		} catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof AppExit) {
					if (exitStatus == null) exitStatus = ((AppExit)t).status;
					return;
				}
			}
			throw e;
		}
	}

	/** Ends the app as its process would end: the service is destroyed, which stops the camera threads */
	public void stop() {
		if ((serviceController != null) && !serviceDestroyed) {
			serviceDestroyed = true;
			guard(() -> serviceController.destroy());
		}
		trapExit = false;
	}

	public String text(int id) {
		return ((TextView)activity().findViewById(id)).getText().toString();
	}

	public boolean visible(int id) {
		return activity().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A touch on a view of layout main: ACTION_DOWN or ACTION_UP */
	public void touch(int id, int action) {
		long t = SystemClock.uptimeMillis();
		View v = activity().findViewById(id);
		guard(() -> v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0)));
	}

	public void tap(int id) {
		touch(id, MotionEvent.ACTION_DOWN);
		touch(id, MotionEvent.ACTION_UP);
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// a destroyed activity's windows go with it
		return ((d != null) && d.isShowing() && !((d.getOwnerActivity() != null) && d.getOwnerActivity().isDestroyed())) ? d : null;
	}

	/** Clicks the open dialog's button with this text; false if there is none */
	public boolean clickDialogButton(String label) {
		Dialog d = dialog();
		if (!(d instanceof AlertDialog)) return false;
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button b = ((AlertDialog)d).getButton(which);
			if ((b != null) && (b.getVisibility() == View.VISIBLE) && b.getText().toString().equalsIgnoreCase(label)) {
				guard(() -> b.performClick());
				return true;
			}
		}
		return false;
	}

	/** The back key: the open dialog takes it, else the activity */
	public void back() {
		Dialog d = dialog();
		guard(() -> { if (d != null) d.onBackPressed(); else activity().onBackPressed(); });
	}

	/** The dialog's message: its message text, or the text of its own view */
	public String dialogMessage() {
		Dialog d = dialog();
		if (d == null) return null;
		ShadowAlertDialog s = Shadow.extract(d);
		if ((s.getMessage() != null) && (s.getMessage().length() > 0)) return s.getMessage().toString();
		return (s.getView() instanceof TextView) ? ((TextView)s.getView()).getText().toString() : null;
	}

	/** Toasts shown since the last call */
	public String newToasts() {
		StringBuilder sb = new StringBuilder();
		java.util.List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			sb.append("[toast] ").append((String)ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
		}
		return sb.toString();
	}

	/** The service's notification while it is shown, else null */
	public Notification notification() {
		if ((serviceController == null) || serviceDestroyed || shadowOf(serviceController.get()).isForegroundStopped()) return null;
		return shadowOf(serviceController.get()).getLastForegroundNotification();
	}

	/** A tap on the service's notification: the system sends its PendingIntent */
	public void tapNotification() {
		Notification n = notification();
		if (n == null) return;
		try {
			n.contentIntent.send();
		} catch (PendingIntent.CanceledException e) { }
	}

	/** What the screen shows: the texts and visible buttons of layout main, the open dialog and the notification */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if ((activityController != null) && !activity().isDestroyed()) {
			for (int id : TEXTS) sb.append(app.getResources().getResourceEntryName(id)).append(": ").append(text(id)).append('\n');
			sb.append("buttons:");
			for (int id : BUTTONS) {
				if (!visible(id)) continue;
				View v = activity().findViewById(id);
				sb.append(" [").append(v instanceof TextView ? ((TextView)v).getText() : "shutter" + (v.isPressed() ? " (pressed)" : "")).append(']');
			}
			sb.append('\n');
		}
		Dialog d = dialog();
		if (d != null) {
			ShadowDialog s = Shadow.extract(d);
			sb.append("dialog: ").append(s.getTitle()).append(" | ").append(dialogMessage());
			if (d instanceof AlertDialog) {
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
					Button b = ((AlertDialog)d).getButton(which);
					if ((b != null) && (b.getVisibility() == View.VISIBLE)) sb.append(" [").append(b.getText()).append(']');
				}
			}
			sb.append('\n');
		}
		Notification n = notification();
		if (n != null) sb.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		return sb.toString();
	}
}
