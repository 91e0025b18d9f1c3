/*
 * Delivers pushed messages to FCMService by starting it with a MESSAGING_EVENT intent whose string
 * extras are the message data. It then inspects what the service produced: the popup activity
 * started, the notification channels and notifications with their content and delete intents, and
 * the vibrator's on/off timing. A last test covers the token that FCMIIDService refreshes.
 */
package kr.synorex.com.w4.pushapp.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

import kr.synorex.com.w4.pushapp.MainActivity;
import kr.synorex.com.w4.pushapp.util.GlobalSetupData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushed messages, delivered to FCMService as the Firebase stand-in delivers them. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Extras come in key/value pairs: even positions are keys and the next position is the value,
     * so an odd count throws ArrayIndexOutOfBoundsException. startCommand(0, 1) delivers the
     * intent as the service's first start.
     */
    private static void push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The warning carries fixed fields, and only AgentID varies, so a non-numeric ID can drive the
     * rejected case.
     */
    private static void pushWarning(String agentId) {
        push("MessageType", "1", "Title", "Warning", "Name", "Pump", "Time", "12:00", "AgentID", agentId,
                "SerialID", "8", "ControllerID", "9", "Protocol", "snmp", "OccurCount", "2", "OccurMsg", "Overheat");
    }

    @Test
    public void warningOpensPopupAndNotificationToTheDetailPage() throws Exception {
        GlobalSetupData.ServerAddress = "127.0.0.1";
        GlobalSetupData.ServerPort = 7092;
        pushWarning("7");

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupDlg.class.getName(), popup.getComponent().getClassName());
        assertEquals("Pump", popup.getStringExtra("name"));
        assertEquals("장비명:Pump\n발생(2건):Overheat\n", popup.getStringExtra("msg"));

        assertNotNull(notifications.getNotificationChannel("channel_01"));
        assertNotNull(notifications.getNotificationChannel("channel_02"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("channel_02", notification.getChannelId());
        assertEquals(1, notification.number);
        // The content intent holds two intents in order: first a VIEW of the detail page, then
        // VibCancelActivity on top of it.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Uri page = intents[0].getData();
        assertEquals(Intent.ACTION_VIEW, intents[0].getAction());
        assertEquals("http://127.0.0.1:7092/sub/detail.html", page.toString().substring(0, page.toString().indexOf('?')));
        // The data parameter is URL-safe Base64 of a JSON object. Decoding it gives numeric aid 7,
        // sid 8 and cid 9 from the AgentID, SerialID and ControllerID strings, plus protocol and
        // name.
        JSONObject data = new JSONObject(new String(Base64.decode(page.getQueryParameter("data"), Base64.URL_SAFE)));
        assertEquals(7, data.getInt("aid"));
        assertEquals(8, data.getInt("sid"));
        assertEquals(9, data.getInt("cid"));
        assertEquals("snmp", data.getString("protocol"));
        assertEquals("Pump", data.getString("name"));
        assertEquals(VibCancelActivity.class.getName(), intents[1].getComponent().getClassName());
    }

    @Test
    public void vibrationRepeatsUntilDismissedOrCancelled() throws Exception {
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        pushWarning("7");
        // The asserts trace the pattern: vibrating at 5 s after the push, off at 7 s, on again at
        // 10 s, so it keeps repeating until stopped.
        looper.idleFor(Duration.ofMillis(5000));
        assertTrue(vibrator.isVibrating());
        looper.idleFor(Duration.ofMillis(2000));
        assertFalse(vibrator.isVibrating());
        looper.idleFor(Duration.ofMillis(3000));
        assertTrue(vibrator.isVibrating());

        // Sending the delete intent acts as dismissing the notification, and no vibration may
        // restart over the next 10 s. A second warning is then stopped by opening
        // VibCancelActivity instead.
        shadowOf(notifications).getAllNotifications().get(0).deleteIntent.send();
        looper.idleFor(Duration.ofMillis(10000));
        assertFalse(vibrator.isVibrating());

        pushWarning("7");
        looper.idleFor(Duration.ofMillis(5000));
        assertTrue(vibrator.isVibrating());
        Robolectric.buildActivity(VibCancelActivity.class).create();
        looper.idleFor(Duration.ofMillis(10000));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void testMessageNotificationOpensMainActivity() {
        // MessageType "2": the Comment becomes the popup text, the notification goes to channel_01
        // and tapping it opens MainActivity.
        push("MessageType", "2", "Title", "Test", "Time", "12:00", "Comment", "hello");
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals("hello", popup.getStringExtra("msg"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("channel_01", notification.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void warningListsOnlyCountsAboveZero() {
        // Only counts above zero are listed: OccurCount 0 drops the occurrence line, while
        // ClearCount 3 keeps the clear line with its message Cooled.
        push("MessageType", "1", "Name", "Pump", "OccurCount", "0", "ClearCount", "3", "ClearMsg", "Cooled");
        assertEquals("장비명:Pump\n해제(3건):Cooled\n", shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
    }

    @Test
    public void invalidWarningShowsNothing() {
        // AgentID "x" is not a number, so the warning must produce neither a popup nor a
        // notification.
        pushWarning("x");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void tokenRefreshKeepsTheNewToken() {
        // Starting FCMIIDService with INSTANCE_ID_EVENT creates a new token. That token then has
        // to appear in GlobalSetupData.GCMRegID and under "registration_id" in the "MainActivity"
        // preferences.
        String old = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(FCMIIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertFalse(old.equals(token));
        assertEquals(token, GlobalSetupData.GCMRegID);
        assertEquals(token, app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("registration_id", null));
    }
}
