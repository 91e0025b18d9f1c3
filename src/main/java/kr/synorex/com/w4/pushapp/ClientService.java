/*
 * Runs a bound service that, once created, resets two notification values in shared preferences
 * once per second on a background timer. onCreate starts a java.util.Timer whose task sets
 * "MsgCount" to 0 and "CancelVib" to false, and onDestroy cancels it. Binding hands back a binder
 * whose getService returns this same instance. The handler keeps only a weak reference to the
 * service, and its handleMessage has no body.
 */
package kr.synorex.com.w4.pushapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientService extends Service {
    String mLastErrorMessage;
    AtomicInteger msgId = new AtomicInteger();

    private final IBinder mBinder = new ClientServiceBinder();
    MyHandler mHandler = new MyHandler(this);
    private final static int INIT_NOTI_INFO_INTERVAL = 1000;

    Timer init_noti_info_timer;
    InitNotificationInfoTask init_noti_info_task;

    public class ClientServiceBinder extends Binder {
        ClientService getService() {
            return ClientService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init_noti_info_timer = new Timer();
        init_noti_info_task = new InitNotificationInfoTask();
        // The delay and the period are both 1000 ms, so the first reset happens one second after
        // onCreate and then repeats every second on the Timer's own thread, not the main thread.
        init_noti_info_timer.schedule(init_noti_info_task, INIT_NOTI_INFO_INTERVAL, INIT_NOTI_INFO_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the timer thread; without this the task would keep writing preferences
        // after the service is destroyed.
        init_noti_info_timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    class InitNotificationInfoTask extends TimerTask {
        @Override
        public void run() {
            initNotificationInformation();
        }
    }

    private void initNotificationInformation() {
        SharedPreferences prefs = getGCMPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("MsgCount", 0);
        editor.putBoolean("CancelVib", false);
        // commit writes synchronously, which is acceptable here because this runs on the Timer
        // thread rather than the UI thread.
        editor.commit();
    }

    private SharedPreferences getGCMPreferences() {
        // The file name is SYSnetWApp's simple class name, so this is neither the "Setup" file
        // that SYSnetWApp uses nor the file that MainActivity uses.
        return getSharedPreferences(SYSnetWApp.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    static class MyHandler extends Handler {
        /**
         * Because the reference is weak, a message still queued on this handler does not keep a
         * destroyed service in memory.
         */
        WeakReference<ClientService> mService;

        MyHandler(ClientService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
        }
    }
}
