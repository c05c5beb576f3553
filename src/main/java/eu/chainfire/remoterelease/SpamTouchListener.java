package eu.chainfire.remoterelease;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class SpamTouchListener implements View.OnTouchListener  {
	final RemoteReleaseActivity activity;
	SpamTouchListener(RemoteReleaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean down = (event.getAction() == MotionEvent.ACTION_DOWN);
		
		v.setPressed(down);
		
		if (down) {
			// when enabled, bulb and continuous captures keep running after the shutter is let go, until it is pressed again
			activity.shutterReleaseOnUp = !activity.shutterReleaseOnUp;
			activity.continuousReleaseOnUp = activity.shutterReleaseOnUp;
			if (activity.shutterReleaseOnUp) {
				((TextView)v).setText("Spam: Disabled");
			} else {
				((TextView)v).setText("Spam: Enabled");
			}
		}
		
		return true;
	}
}
