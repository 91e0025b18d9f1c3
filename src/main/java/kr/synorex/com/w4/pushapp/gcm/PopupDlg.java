/*
 * Alert activity showing the warning and test texts sent by FCMService. Each delivered intent is
 * appended to strMsg, the first through onCreate and later ones through onNewIntent, so the text
 * view collects every message while the activity lives. The window turns the screen on and shows
 * over the lock screen. The activity finishes on its close button or when the screen goes off. The
 * static active flag is true between onResume and onPause.
 */
package kr.synorex.com.w4.pushapp.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.synorex.com.w4.pushapp.R;

public class PopupDlg extends Activity {
    public static boolean active = false;
    public static final String POPUP_ACTION = "kr.synorex.com.w4.popup";
    private Receiver receiver = null;
    private TextView txtTitle_Popup;
    private TextView txtResult_Popup;
    private ImageView bgImage_popup;

    /**
     * Accumulated text of every message shown. It is never cleared, so it grows with each delivery
     * until the activity is destroyed.
     */
    private String strMsg = "";

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (Boolean.valueOf(active)) {
            active = true;
        }
        setContentView(R.layout.warning_popup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        findViewById(R.id.btnClose_Popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Listens for screen-off for as long as the activity exists; the receiver is unregistered
        // in onDestroy.
        receiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        PopupDlg.this.registerReceiver(receiver, intentFilter);

        txtTitle_Popup = findViewById(R.id.txtTitle_Popup);
        txtResult_Popup = findViewById(R.id.txtResult_Popup);
        bgImage_popup = findViewById(R.id.bgImage_popup);
        showWarningMessage(getIntent());
    }

    /**
     * Reads the extras FCMService.popupWarningWnd puts. msgType defaults to 0, so an intent
     * without it shows nothing. Each string extra must be present, because toString is called on
     * it. Example: a warning with name A, time T and message M appends "[A]\nTime : T\nM\n\n"; a
     * test message leaves out the bracketed name line.
     */
    private void showWarningMessage(Intent intent) {
        int msgType = intent.getIntExtra("msgType", 0);
        if (msgType == WarningNotiMessage.WARNING_MESSAGE) {
            String title = intent.getStringExtra("title").toString();
            String name = intent.getStringExtra("name").toString();
            String time = intent.getStringExtra("time").toString();
            String msg = intent.getStringExtra("msg").toString();

            strMsg += String.format("[%s]\nTime : %s\n%s\n\n", name, time, msg);

            txtTitle_Popup.setText(title);
            txtResult_Popup.setText(strMsg);
            txtTitle_Popup.setTextColor(getResources().getColor(R.color.white));
            txtResult_Popup.setTextColor(getResources().getColor(R.color.white));
            bgImage_popup.setImageResource(R.drawable.warning_view_bg);
        } else if (msgType == WarningNotiMessage.TEST_MESSAGE) {
            String title = intent.getStringExtra("title").toString();
            String time = intent.getStringExtra("time").toString();
            String msg = intent.getStringExtra("msg").toString();
            strMsg += String.format("Time : %s\n%s\n\n", time, msg);

            txtTitle_Popup.setText(title);
            txtResult_Popup.setText(strMsg);
            txtTitle_Popup.setTextColor(getResources().getColor(R.color.white));
            txtResult_Popup.setTextColor(getResources().getColor(R.color.white));
            bgImage_popup.setImageResource(R.drawable.warning_view_bg);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showWarningMessage(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PopupDlg.this.unregisterReceiver(receiver);
        synchronized (Boolean.valueOf(active)) {
            active = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (Boolean.valueOf(active)) {
            active = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (Boolean.valueOf(active)) {
            active = true;
        }
    }

    /**
     * On screen-off, message 0 goes to the handler, which finishes the popup.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                handler.sendEmptyMessage(0);
            } else if (intent.getAction().equals(POPUP_ACTION)) {
                showWarningMessage(intent);
            }
        }
    }

}
