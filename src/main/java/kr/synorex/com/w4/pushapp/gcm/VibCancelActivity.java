package kr.synorex.com.w4.pushapp.gcm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened on top of the warning's detail page when its notification is tapped: stops the vibration
 * loop as dismissing the notification does, then leaves the page showing.
 */
public class VibCancelActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the receiver's handling inline with this activity's launch intent. finish() without
        // a layout leaves the page below on screen.
        new VibCancelBroadcastReceiver().onReceive(this, getIntent());
        finish();
    }
}
