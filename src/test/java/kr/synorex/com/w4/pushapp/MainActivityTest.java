/*
 * Launches MainActivity through the full Robolectric lifecycle before each test and checks the
 * started screen: the toolbar and action-bar titles, the three drawer entries in order, and the
 * push token saved under "registration_id". It also checks that each drawer entry swaps in its
 * fragment and title, and that the back key asks through a dialog before finishing.
 */
package kr.synorex.com.w4.pushapp;

import android.app.AlertDialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsToolbarAndDrawerAndKeepsToken() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("W4 Push", toolbar.getTitle());
        assertEquals("W4 Push", activity.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Register", menu.getItem(0).getTitle());
        assertEquals("Settings", menu.getItem(1).getTitle());
        assertEquals("Program info", menu.getItem(2).getTitle());
        // getToken() returns the token kept in the "firebase_instance_id" preferences and creates
        // one only when none exists. So this is the same value the activity read at start, which
        // it must have copied into its own preferences.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("registration_id", null));
    }

    @Test
    public void drawerItemsOpenTheirFragments() {
        assertOpens(R.id.nav_register, RegisterFragment.class, "Register");
        assertOpens(R.id.nav_setting, SettingFragment.class, "Settings");
        assertOpens(R.id.nav_info, ProgramInfoFragment.class, "Program info");
        // The version label exists only while ProgramInfoFragment is showing, so this check has to
        // come after the last assertOpens call.
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
    }

    /**
     * Selects the entry through the drawer menu's performIdentifierAction. The fragment change is
     * posted, so the main looper is idled before the content container and the toolbar title are
     * read.
     */
    private void assertOpens(int item, Class<?> fragment, String title) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(fragment, activity.getFragmentManager().findFragmentById(R.id.content_fragment_layout).getClass());
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void backKeyAsksBeforeClosingAndOtherKeysPassOn() {
        // Keys other than back must not be consumed, so onKeyDown has to return false for volume
        // up.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // Back goes through dispatchKeyEvent, and after idling the latest dialog is the close
        // confirmation. Pressing "no" must leave the activity running; the second round presses
        // "yes", which must finish it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
