/*
 * Exercises PopupDlg directly. A warning intent followed by a test message delivered through
 * newIntent must be appended into one text block, with the title following the newest message. A
 * screen-off broadcast or the close button must finish the activity.
 */
package kr.synorex.com.w4.pushapp.gcm;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.synorex.com.w4.pushapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupDlgTest {
    @Test
    public void appendsNewMessagesAndClosesWhenTheScreenGoesOff() {
        Intent warning = new Intent().putExtra("msgType", WarningNotiMessage.WARNING_MESSAGE).putExtra("title", "Warning")
                .putExtra("name", "Pump").putExtra("time", "12:00").putExtra("msg", "Overheat");
        ActivityController<PopupDlg> controller = Robolectric.buildActivity(PopupDlg.class, warning).setup();
        // newIntent acts as a second message arriving while the popup is open. The expected text
        // shows the format: a warning starts with its name in brackets, and each entry has a "Time
        // : " line, its message and a blank line. The test message has no name line.
        controller.newIntent(new Intent().putExtra("msgType", WarningNotiMessage.TEST_MESSAGE)
                .putExtra("title", "Test").putExtra("time", "12:05").putExtra("msg", "hello"));
        PopupDlg popup = controller.get();
        assertEquals("Test", ((TextView) popup.findViewById(R.id.txtTitle_Popup)).getText().toString());
        assertEquals("[Pump]\nTime : 12:00\nOverheat\n\nTime : 12:05\nhello\n\n",
                ((TextView) popup.findViewById(R.id.txtResult_Popup)).getText().toString());

        // Sent through the popup's own context; idling the looper delivers it to the popup's
        // screen-off receiver, which finishes the activity.
        popup.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void closeButtonCloses() {
        Intent test = new Intent().putExtra("msgType", WarningNotiMessage.TEST_MESSAGE)
                .putExtra("title", "Test").putExtra("time", "12:05").putExtra("msg", "hello");
        PopupDlg popup = Robolectric.buildActivity(PopupDlg.class, test).setup().get();
        popup.findViewById(R.id.btnClose_Popup).performClick();
        assertTrue(popup.isFinishing());
    }
}
