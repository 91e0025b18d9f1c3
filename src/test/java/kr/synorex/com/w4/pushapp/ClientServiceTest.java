/*
 * Checks that creating ClientService starts a repeating task that resets "MsgCount" to 0 and
 * "CancelVib" to false in the "SYSnetWApp" preferences. It also checks that destroying the service
 * stops that task.
 */
package kr.synorex.com.w4.pushapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {
    @Test
    public void timerResetsCountersUntilDestroyed() throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SYSnetWApp", Context.MODE_PRIVATE);
        prefs.edit().putInt("MsgCount", 3).putBoolean("CancelVib", true).commit();
        ServiceController<ClientService> service = Robolectric.buildService(ClientService.class).create();
        // Polls every 100 ms for at most 50 rounds, giving the task about 5 s to zero the count
        // before the assertions.
        for (int i = 0; i < 50 && prefs.getInt("MsgCount", -1) != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, prefs.getInt("MsgCount", -1));
        assertFalse(prefs.getBoolean("CancelVib", true));

        service.destroy();
        // After destroy and a 200 ms pause, a freshly written count of 3 has to survive 1.5 s. Any
        // tick still running in that span would reset it and fail the check.
        Thread.sleep(200);
        prefs.edit().putInt("MsgCount", 3).commit();
        Thread.sleep(1500);
        assertEquals(3, prefs.getInt("MsgCount", -1));
    }
}
