/*
 * Turns touches on the shutter image into capture commands on the activity's session.binder. It
 * picks bulb, continuous or single-shot handling from the activity's mode flags and does nothing
 * until isConnectedAndReady holds. Every capture call passes autoFocusDisabled or focusLocked as
 * its focus argument.
 */
package eu.chainfire.remoterelease;

import android.view.MotionEvent;
import android.view.View;

final class ShutterTouchListener implements View.OnTouchListener  {
	final RemoteReleaseActivity activity;
	ShutterTouchListener(RemoteReleaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Any action other than down or move, such as up or cancel, is treated as letting go.
		boolean down = (event.getAction() == MotionEvent.ACTION_DOWN);
		// a finger that moves while it holds the shutter has not let go of it
		if (event.getAction() == MotionEvent.ACTION_MOVE) return true;

		if (activity.isConnectedAndReady()) {

			if (this.activity.bulbMode) {
				if (down) {
					if (!this.activity.capturing) {
						v.setPressed(true);
						activity.session.binder.captureBulb(true, activity.autoFocusDisabled || activity.focusLocked);
					} else {
						// With release-on-up off, a second press while capturing ends the
						// exposure, so the shutter acts as a toggle.
						if (!this.activity.shutterReleaseOnUp) {
							// capturing = true, but we want to stop
							activity.session.binder.captureBulb(false, activity.autoFocusDisabled || activity.focusLocked);
							v.setPressed(false);
						}
					}
				} else {
					if (this.activity.shutterReleaseOnUp) {
						activity.session.binder.captureBulb(false, activity.autoFocusDisabled || activity.focusLocked);
						v.setPressed(false);
					}
				}
			} else if (this.activity.continuousMode) {
				if (down) {
					if (!this.activity.capturing) {
						v.setPressed(true);
						activity.session.binder.captureContinuous(true, activity.autoFocusDisabled || activity.focusLocked);
					} else {
						if (!this.activity.continuousReleaseOnUp) {
							activity.session.binder.captureContinuous(false, activity.autoFocusDisabled || activity.focusLocked);
							v.setPressed(false);
						}
					}
				} else {
					if (this.activity.continuousReleaseOnUp) {
						activity.session.binder.captureContinuous(false, activity.autoFocusDisabled || activity.focusLocked);
						v.setPressed(false);
					}
				}
			} else {
				// In single-shot mode a release sends nothing; once capturing, a press is ignored
				// and a lift only clears the pressed state.
				if (!this.activity.capturing) {
					v.setPressed(down);
					if (down) activity.session.binder.capture(activity.autoFocusDisabled || activity.focusLocked);
						// don't release the shutter here, we're in single-shot mode ...
				} else if (!down) v.setPressed(false);
			}
		}			
		// Returning true for every event, including moves and not-ready touches, keeps the rest of
		// the gesture coming to this listener.
		return true;
	}
}
