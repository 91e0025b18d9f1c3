/*
 * Keeps the device's Firebase instance-ID token: on each refresh the new token goes into the
 * shared static GlobalSetupData.GCMRegID and is saved under "registration_id" in the private
 * preferences file named after MainActivity, the same file FCMService and
 * VibCancelBroadcastReceiver use.
 */
package kr.synorex.com.w4.pushapp.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kr.synorex.com.w4.pushapp.MainActivity;
import kr.synorex.com.w4.pushapp.util.GlobalSetupData;

public class FCMIIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMIIDService";

    @Override
    public void onTokenRefresh() {
        GlobalSetupData.GCMRegID = FirebaseInstanceId.getInstance().getToken();
        saveGCMID(GlobalSetupData.GCMRegID);
        Log.d(TAG, "Refreshed token: " + GlobalSetupData.GCMRegID);
    }

    private void saveGCMID(String gcmID) {
        SharedPreferences prefs = getSharedPreferences(
                MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", gcmID);
        // commit writes synchronously, so the token is on disk before onTokenRefresh logs it and
        // returns.
        editor.commit();
    }
}
