/*
 * Runs as the warning notification's delete intent. It sets CancelVib false, so FCMService's
 * vibration loop stops at its next round, and resets MsgCount to 0, so the next warning restarts
 * the count and the loop.
 */
package kr.synorex.com.w4.pushapp.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kr.synorex.com.w4.pushapp.MainActivity;

public class VibCancelBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(
                MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CancelVib", false);
        editor.putInt("MsgCount", 0);
        editor.commit();
    }
}
