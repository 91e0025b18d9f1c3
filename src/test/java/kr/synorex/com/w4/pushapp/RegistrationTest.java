/*
 * Drives registration end to end against an OperatorServer built from the stubs/server directory.
 * Each test launches MainActivity and waits until GlobalSetupData.ServerPort is set, then works
 * the Register and Settings pages through their views. Results are read from toasts, the server's
 * recorded tokens and the saved preferences.
 */
package kr.synorex.com.w4.pushapp;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import kr.synorex.com.w4.pushapp.util.Define;
import kr.synorex.com.w4.pushapp.util.GlobalSetupData;
import stub.OperatorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, Register, Settings and the registration's error paths, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static OperatorServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new OperatorServer(new File("stubs/server"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Launches MainActivity and waits until it has read the routing file. */
    @Before
    public void launch() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> GlobalSetupData.ServerPort != 0);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms and then idles the main looper, so work posted back to the main
        // thread gets run; 500 rounds make the limit. A condition still false at the end fails
        // through the final assertTrue.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitToast(String text) throws InterruptedException {
        // Waits only until some toast exists, then compares the latest one's text. A different
        // toast arriving first fails the test instead of being skipped.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void open(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String id, String password) {
        ((EditText) activity.findViewById(R.id.edtUserID)).setText(id);
        ((EditText) activity.findViewById(R.id.edtUserPW)).setText(password);
    }

    /**
     * Opens the Register page first, so the ID, password and button views found next belong to the
     * RegisterFragment now showing.
     */
    private void register(String id, String password) {
        open(R.id.nav_register);
        type(id, password);
        activity.findViewById(R.id.btnRegister).performClick();
    }

    @Test
    public void startSavesTheWebServerFromTheRoutingFile() {
        assertEquals("127.0.0.1", activity.getSharedPreferences("Setup", 0).getString("ServerAddress", null));
        assertEquals(7092, activity.getSharedPreferences("Setup", 0).getInt("ServerPort", 0));
    }

    @Test
    public void registerSendsTheTokenToTheServer() throws InterruptedException {
        register("tester", "test1234");
        awaitToast("Registration completed.");
        // The server has to have recorded, for "tester", exactly the token the app currently holds
        // in GlobalSetupData.GCMRegID.
        assertEquals(GlobalSetupData.GCMRegID, server.tokens.get("tester"));
        assertEquals("tester", activity.getSharedPreferences("Setup", 0).getString("ID", null));
    }

    @Test
    public void registerWithWrongPasswordToastsTheServersMessage() throws InterruptedException {
        register("tester", "wrong");
        awaitToast("Registration failed : wrong password for tester");
    }

    @Test
    public void registerWithEmptyIdSendsNothing() throws InterruptedException {
        register(" ", "test1234");
        // No toast wait here because the empty-ID check answers at once. The pause plus idle gives
        // any unexpected request time to replace the toast before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please type the user ID.", ShadowToast.getTextOfLatestToast());
        assertEquals("", GlobalSetupData.ID);
    }

    @Test
    public void settingsApplySavesAndRegisters() throws InterruptedException {
        open(R.id.nav_setting);
        type("tester", "test1234");
        ((CheckBox) activity.findViewById(R.id.chkSound)).setChecked(false);
        activity.findViewById(R.id.btnApply).performClick();
        awaitToast("Settings applied.");

        // ID and IsSound are cleared or flipped before loadSetup, proving that the values asserted
        // next came back from storage.
        GlobalSetupData.ID = null;
        GlobalSetupData.IsSound = true;
        ((SYSnetWApp) activity.getApplication()).loadSetup();
        assertEquals("tester", GlobalSetupData.ID);
        assertFalse(GlobalSetupData.IsSound);

        // Clicking the notification-message box has to disable the vibration and sound boxes.
        activity.findViewById(R.id.chkNotiMessage).performClick();
        assertFalse(activity.findViewById(R.id.chkVibration).isEnabled());
        assertFalse(activity.findViewById(R.id.chkSound).isEnabled());
    }

    @Test
    public void registrationErrorsToastTheirMessages() throws InterruptedException {
        // An empty address has to give "Invalid server address". An unresolvable host has to give
        // the connection error; that second wait looks for the toast to change, because the first
        // toast is still the latest one.
        GlobalSetupData.ServerAddress = "";
        activity.registerGCMID(Define.SETUP_FROM_SETUP);
        awaitToast("Invalid server address");

        GlobalSetupData.ServerAddress = "unknown.example";
        activity.registerGCMID(Define.SETUP_FROM_SETUP);
        await(() -> !"Invalid server address".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Can't connect to the registration server.", ShadowToast.getTextOfLatestToast());
    }
}
