/*
 * Toggles the activity's autoFocusDisabled flag on each touch-down and relabels the button with
 * the new state, while the pressed look follows the finger.
 */
package eu.chainfire.remoterelease;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class AutoFocusTouchListener implements View.OnTouchListener  {
	final RemoteReleaseActivity activity;
	AutoFocusTouchListener(RemoteReleaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean down = (event.getAction() == MotionEvent.ACTION_DOWN);
		
		v.setPressed(down);
		
		if (down) {
			activity.autoFocusDisabled = !activity.autoFocusDisabled;
			if (!activity.autoFocusDisabled) {
				((TextView)v).setText("Auto-Focus: Enabled");
			} else {
				((TextView)v).setText("Auto-Focus: Disabled");
			}
		}
		
		// Consuming every event keeps the up event coming to this listener, so setPressed(false)
		// clears the press when the finger lifts.
		return true;
	}
}
