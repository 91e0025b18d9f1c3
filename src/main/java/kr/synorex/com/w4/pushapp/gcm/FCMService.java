/*
 * Turns incoming Firebase data messages into alerts. onMessageReceived wraps the payload in
 * WarningNotiMessage and, by its type, opens PopupDlg and posts a notification. Warnings go to the
 * alarm channel, and tapping one opens a server detail page. Test messages go to the test channel,
 * and tapping one opens MainActivity. Each warning also raises a persisted count and may start a
 * repeating vibration loop in mHandler, which runs while the CancelVib preference is true;
 * VibCancelBroadcastReceiver clears that flag when the notification is dismissed. Both kinds share
 * one notification id, so a new notification replaces the one shown.
 */
package kr.synorex.com.w4.pushapp.gcm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import kr.synorex.com.w4.pushapp.MainActivity;
import kr.synorex.com.w4.pushapp.R;
import kr.synorex.com.w4.pushapp.util.GlobalSetupData;
import kr.synorex.com.w4.pushapp.util.XUtility;

import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    public static final int NOTIFICATION_ID = 1;
    /**
     * Warnings since the last dismissal, set by loadNoficationInformation; shown as the
     * notification number and read by startVibration to decide whether to start the loop.
     */
    int mMessageCount;


    private static final String NOTI_ALARM_CHANNEL_ID = "channel_02";
    private static final String NOTI_ALARM_CHANNEL_NAME = "ch_warning";
    private static final String NOTI_TEST_CHANNEL_ID = "channel_01";
    private static final String NOTI_TEST_CHANNEL_NAME = "ch_test";

    /**
     * The what code of the handler message that drives the vibration loop, and the delay in
     * milliseconds between rounds.
     */
    static final int NOTI_VIBRATION_MESSAGE = 10;
    static final int NOTI_VIBRATION_CYCLE = 5000;

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Channels exist only from Android O, so on older versions this does nothing. It runs on
        // every received message, which makes sure both channels are registered before any notify
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            {
                NotificationChannel alarm_channel = new NotificationChannel(NOTI_ALARM_CHANNEL_ID, NOTI_ALARM_CHANNEL_NAME, importance);
                alarm_channel.setLightColor(0xFFB848FF);
                alarm_channel.enableLights(true);

                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes attr_audio = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                alarm_channel.setSound(alarmSound, attr_audio);
                NotificationManager notiManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notiManager.createNotificationChannel(alarm_channel);
            }

            {
                // Test channel: one 500 ms buzz with no initial delay, plus the same sound
                // settings as the warning channel.
                NotificationChannel test_channel = new NotificationChannel(NOTI_TEST_CHANNEL_ID, NOTI_TEST_CHANNEL_NAME, importance);
                test_channel.enableVibration(true);
                long[] pattern = new long[]{0, 500};
                test_channel.setVibrationPattern(pattern);
                {
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    AudioAttributes attr_audio = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                    test_channel.setSound(alarmSound, attr_audio);
                }
                NotificationManager notiManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notiManager.createNotificationChannel(test_channel);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        createNotificationChannel();

        // Only the data payload drives alerts. A missing, unparsable or unknown MessageType
        // matches neither branch below.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            WarningNotiMessage msg = new WarningNotiMessage(remoteMessage);
            if (msg.getMessgeType() == WarningNotiMessage.WARNING_MESSAGE) {
                // The popup opens before the tap action is built, so it still appears if the steps
                // below throw.
                popupWarningWnd(msg);
                ArrayList<Intent> intents = new ArrayList<>();
                try {
                    URLEncoder.encode(msg.getName(), "utf-8");

                    JSONObject json = new JSONObject();
                    json.put("aid", msg.getAgentID());
                    json.put("sid", msg.getSerialID());
                    json.put("cid", msg.getControllerID());
                    json.put("protocol", msg.getProtocol());
                    json.put("name", msg.getName());

                    String data = json.toString();
                    String enc_data = Base64.encodeToString(data.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    XUtility.log_Info("GlobalSetupData.ServerAddress: " + GlobalSetupData.ServerAddress);
                    XUtility.log_Info("GlobalSetupData.ServerPort: " + GlobalSetupData.ServerPort);
                    String web_call = String.format(Locale.getDefault(), "http://%s:%d/sub/detail.html?data=%s",
                            GlobalSetupData.ServerAddress, GlobalSetupData.ServerPort, enc_data);

                    // With getActivities the last intent in the array starts on top and the
                    // earlier ones sit behind it, so a tap shows VibCancelActivity with the detail
                    // page beneath.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_call)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intents.add(intent);
                    Intent vib_cancel_intent = new Intent(this, VibCancelActivity.class);
                    intents.add(vib_cancel_intent);
                    Intent[] arr_intents = new Intent[intents.size()];
                    arr_intents = intents.toArray(arr_intents);

                    popupNotification(msg, arr_intents);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            } else if (msg.getMessgeType() == WarningNotiMessage.TEST_MESSAGE) {
                popupWarningWnd(msg);
                Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                popupTestNotification(msg, intent);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP lets an already
     * shown popup take the message through onNewIntent and append it. The extra keys must match
     * the ones PopupDlg.showWarningMessage reads.
     */
    private void popupWarningWnd(WarningNotiMessage msg) {
        Intent intent = new Intent(this, PopupDlg.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("msgType", msg.getMessgeType());
        if (msg.getMessgeType() == WarningNotiMessage.WARNING_MESSAGE) {

            intent.putExtra("title", msg.getTitle());
            intent.putExtra("name", msg.getName());
            intent.putExtra("time", msg.getTime());
            intent.putExtra("msg", msg.getMessage());
            intent.putExtra("agent_id", msg.getAgentID());
            intent.putExtra("serial_id", msg.getSerialID());
            intent.putExtra("controller_id", msg.getControllerID());
            intent.putExtra("protocol", msg.getProtocol());
        } else if (msg.getMessgeType() == WarningNotiMessage.TEST_MESSAGE) {
            intent.putExtra("title", msg.getTitle());
            intent.putExtra("time", msg.getTime());
            intent.putExtra("msg", msg.getMessage());
        }
        startActivity(intent);
    }

    /**
     * loadNoficationInformation must run before the builder and startVibration, because both read
     * the mMessageCount it sets. The body puts the device name on its own line above the parsed
     * message text.
     */
    private void popupNotification(WarningNotiMessage msg, Intent[] intent) {
        String newMsg = String.format("%s\n%s", msg.getName(), msg.getMessage());

        PendingIntent contentIntent = PendingIntent.getActivities(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        loadNoficationInformation();

        NotificationManager notiManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.noti)
                .setContentTitle(msg.getTitle())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(newMsg))
                .setContentText(newMsg)
                .setAutoCancel(true).setSound(alarmSound)
                .setNumber(mMessageCount)
                .setLights(0xFFB848FF, 1000, 1000)
                .setContentIntent(contentIntent)
                .setChannelId(NOTI_ALARM_CHANNEL_ID);

        // Dismissing the notification broadcasts to VibCancelBroadcastReceiver, which clears
        // CancelVib and the count, so the vibration loop ends.
        Intent vibCancelIntent = new Intent(this, VibCancelBroadcastReceiver.class);
        PendingIntent vibCancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, vibCancelIntent, 0);
        builder.setDeleteIntent(vibCancelPendingIntent);

        notiManager.notify(NOTIFICATION_ID, builder.build());
        startVibration();
    }

    /**
     * Test notification: the vibrate pattern matches the test channel's own pattern, for versions
     * without channels. Tapping opens MainActivity once the PendingIntent fires.
     */
    private void popupTestNotification(WarningNotiMessage msg, Intent intent) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notiManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notiManager.notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.noti)
                        .setContentTitle(msg.getTitle())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getMessage()))
                        .setContentText(msg.getMessage())
                        .setSound(alarmSound)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0, 500})
                        .setContentIntent(contentIntent)
                        .setChannelId(NOTI_TEST_CHANNEL_ID)
                        .build());
    }

    /**
     * Increments the persisted MsgCount (0 becomes 1 on the first warning after a dismissal, then
     * 1 becomes 2) and sets CancelVib true so the loop keeps running. commit writes before the
     * handler can read the flag.
     */
    private void loadNoficationInformation() {
        SharedPreferences prefs = getSharedPreferences(
                MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        mMessageCount = prefs.getInt("MsgCount", 0);
        mMessageCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("MsgCount", mMessageCount);
        editor.putBoolean("CancelVib", true);
        editor.commit();
    }

    Vibrator vib;
    long[] pattern;
    /**
     * Each NOTI_VIBRATION_MESSAGE rereads CancelVib. While it is true, the handler vibrates the
     * pattern once and schedules the next round NOTI_VIBRATION_CYCLE ms later. Once it is false,
     * no new message is posted and the chain stops.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == NOTI_VIBRATION_MESSAGE) {
                SharedPreferences prefs = getSharedPreferences(
                        MainActivity.class.getSimpleName(),
                        Context.MODE_PRIVATE);
                boolean brst = prefs.getBoolean("CancelVib", false);
                if (brst) {
                    if (vib == null) {
                        vib = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    if (pattern == null) {
                        // Off/on durations in ms: start at once, buzz 100, pause 300, buzz 100,
                        // pause 50, buzz 700. Repeat index -1 plays the pattern once per round.
                        pattern = new long[]{0, 100, 300, 100, 50, 700};
                    }
                    vib.vibrate(pattern, -1);

                    Message message = mHandler.obtainMessage(NOTI_VIBRATION_MESSAGE);
                    mHandler.sendMessageDelayed(message, NOTI_VIBRATION_CYCLE);
                    XUtility.log_Info("Vibration~~~~~");
                } else {
                    mHandler.removeMessages(0);
                    XUtility.log_Info("Vibration stop!!!");
                }
            }
        }
    };

    /**
     * The loop starts only when vibration is enabled and this is the first warning since the count
     * was reset (mMessageCount 1). A second warning, with count 2, finds a chain already posted
     * and adds none. The first buzz comes after the 5000 ms delay.
     */
    private void startVibration() {
        XUtility.log_Info(String.format("KeepNotiVibration:%s, MessageCount:%d", GlobalSetupData.IsVibration ? "True" : "False", mMessageCount));

        if (GlobalSetupData.IsVibration && mMessageCount <= 1) {
            Message message = mHandler.obtainMessage(NOTI_VIBRATION_MESSAGE);
            mHandler.sendMessageDelayed(message, NOTI_VIBRATION_CYCLE);
        }
    }
}
