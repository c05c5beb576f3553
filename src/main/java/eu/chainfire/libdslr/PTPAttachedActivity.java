package eu.chainfire.libdslr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards a device attach to the activity that handles the .LaunchFromAttached action.
 */
public class PTPAttachedActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PTPService.broadcastConnected(this);
        
        Intent i = new Intent();
        i.setAction(getPackageName() + ".LaunchFromAttached");
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("showcopyright", true);
        startActivity(i);
        // Transitions are suppressed both when the target starts and when this activity finishes.
        this.overridePendingTransition(0, 0);
        finish();
        this.overridePendingTransition(0, 0);
	}
}
