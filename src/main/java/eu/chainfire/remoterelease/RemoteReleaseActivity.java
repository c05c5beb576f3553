/*
 * Shows a connected camera's shutter speed, aperture, ISO and drive mode, reports capture progress
 * and new files, and keeps the screen on while visible. The PTPActivity base calls the on*
 * callbacks, which update the labels and the flags bulbMode, continuousMode and capturing. The
 * three touch listeners read those flags when choosing what to send through session.binder. The
 * listeners are attached only in onDeviceCheck, and onCreate must build the wake lock before
 * onStart acquires it.
 */
package eu.chainfire.remoterelease;

import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PropertyFormatter;

public class RemoteReleaseActivity extends PTPActivity {
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Mode flags shared with the touch listeners: bulbMode and continuousMode come from property
	 * updates, and capturing comes from capture-state callbacks.
	 */
	boolean bulbMode = false;
	boolean continuousMode = false;
	boolean capturing = false;
	boolean autoFocusDisabled = false;
	/**
	 * When true, lifting the finger ends a bulb or continuous capture; when false, the listener
	 * ends it on the next press instead.
	 */
	boolean shutterReleaseOnUp = true;
	boolean continuousReleaseOnUp = true;
	/**
	 * OR-ed with autoFocusDisabled into the focus argument of every capture call.
	 */
	boolean focusLocked = false;

	private View.OnTouchListener shutterTouchListener = new ShutterTouchListener(this);
	
	private View.OnTouchListener autoFocusTouchListener = new AutoFocusTouchListener(this);
	
	private View.OnTouchListener spamTouchListener = new SpamTouchListener(this);
	
	@Override
	public final void onPropertyChanged(long property, long value) {
		if (property == 0xD102) { // Shutter speed
			if (value == 0) ((TextView)findViewById(R.id.text_shutter)).setText("");
			else ((TextView)findViewById(R.id.text_shutter)).setText(PropertyFormatter.formatPropertyValue(property, value));

			// Any other shutter value, including 0, clears bulbMode, so the next press takes the
			// continuous or single-shot path.
			bulbMode = (value == 0x0000000C);
		} else if (property == 0xD101) { // Aperture
			if (value == 0) ((TextView)findViewById(R.id.text_aperture)).setText("");
			else ((TextView)findViewById(R.id.text_aperture)).setText("f/" + PropertyFormatter.formatPropertyValue(property, value));
		} else if (property == 0xD103) { // ISO
			if (value == 0) ((TextView)findViewById(R.id.text_iso)).setText("");
			else ((TextView)findViewById(R.id.text_iso)).setText(PropertyFormatter.formatPropertyValue(property, value));
		} else if (property == 0xD106) { // Mode
			int mode = (int)value;
			String modename = "";
			switch(mode) {
			case 0x00: modename = "Single Shot"; break;
			case 0x01: modename = "Continuous Shooting"; break;
			case 0x02: modename = "Video"; break;
			case 0x04: modename = "Continuous Shooting"; break;
			case 0x05: modename = "Continuous Shooting"; break;
			case 0x06: modename = "Single Silent"; break;
			case 0x07: modename = "Timer/Continuous Shooting"; break;
			case 0x10: modename = "Timer/Single Shot"; break;
			case 0x11: modename = "Timer/Single Shot"; break;
			case 0x13: modename = "Single Silent"; break;
			case 0x14: modename = "Continuous Silent"; break;
			}
			// Mode values missing from the switch, such as 0x03, leave modename empty and blank
			// the label.
			if (modename.equals("")) ((TextView)findViewById(R.id.text_mode)).setText("");
			else ((TextView)findViewById(R.id.text_mode)).setText(modename);

			// Only these four raw values route the shutter listener to captureContinuous; every
			// other mode takes the bulb or single-shot path.
			continuousMode = (value == 0x01 || value == 0x04 || value == 0x05 || value == 0x07);
		}
	}
	
	@Override
	public final void onObjectAdded(ObjectInfo oi) {
		if (oi != null) {
			String filename = oi.filename;
			// Drops everything from the first dot, so "IMG_0001.JPG" becomes "IMG_0001"; a name
			// without a dot is shown whole.
			if (filename.indexOf(".") >= 0) {
				filename = filename.substring(0, filename.indexOf("."));
			}
			Toast.makeText(this, filename, 2500).show();
		}
	}

	@Override
	public final void onCaptureStateChanged(boolean capturing, boolean failed) {
		// Stored so the shutter listener and onCaptureCountdown can tell whether a capture is
		// running.
		this.capturing = capturing;
		
		if (capturing) {
			((TextView)findViewById(R.id.text_status)).setText("Capturing ...");
		} else {
			// The listener can leave the shutter image pressed while capturing, so it is cleared
			// here however the capture ended.
			findViewById(R.id.image_shutter).setPressed(false);
			((TextView)findViewById(R.id.text_status)).setText("");
			
			if (failed) {
				// A failure in continuous mode gets a longer hint, since remote continuous
				// shooting may not be supported.
				if (continuousMode) {
					Toast.makeText(this, "Capture failed ! Maybe your device does not support remote continuous shooting ?", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Capture failed !", 2500).show();
				}				
			}
		}
	}
	
	@Override
	public final boolean onDeviceCheck(int product) {
		boolean result = super.onDeviceCheck(product);
		
		// Controls are shown and wired only after the base check accepts the product, so their
		// listeners are attached only once a device passes it.
		if (result) {
			((TextView)findViewById(R.id.text_model)).setText(session.binder.getDeviceInfo().model);
			
			findViewById(R.id.image_shutter).setVisibility(View.VISIBLE);
			findViewById(R.id.image_shutter).setOnTouchListener(shutterTouchListener);
			findViewById(R.id.label_shutter).setVisibility(View.VISIBLE);
			
			findViewById(R.id.button_autofocus).setVisibility(View.VISIBLE);
			findViewById(R.id.button_autofocus).setOnTouchListener(autoFocusTouchListener);
			
			findViewById(R.id.button_spam).setVisibility(View.VISIBLE);
			findViewById(R.id.button_spam).setOnTouchListener(spamTouchListener);
			
		}
		return result;
	}
	
	@Override
	public final void onCaptureCountdown(int seconds) {
		// Update capture status for long shutter delays
		if (capturing) {
			((TextView)findViewById(R.id.text_status)).setText("Capturing ... " + String.valueOf(seconds) + " s");
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        PowerManager pmanager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = pmanager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Remote Release WakeLock");	    
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Hold the wake lock while the activity is visible
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}
	
	@Override
	protected void onStop() {
		// Release the wake lock once the activity is no longer visible
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		super.onStop();
    }
}
