package kr.synorex.com.w4.pushapp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import kr.synorex.com.w4.pushapp.util.GlobalSetupData;
import stub.OperatorServer;

/**
 * The README's start: with the server stand-in up, launches MainActivity as Android does, prints
 * what the screen shows and the web server read from the routing file, and saves a screenshot.
 * Its name keeps it out of the test run; `mvn test -Dtest=AppLaunch` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {
    @Test
    public void launch() throws Exception {
        OperatorServer server = new OperatorServer(new File("stubs/server"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // ServerPort stays 0 until the routing file has been read. Nothing is printed before
            // then.
            RegistrationTest.await(() -> GlobalSetupData.ServerPort != 0);

            System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Drawer item: " + menu.getItem(i).getTitle());
            }
            SharedPreferences setup = activity.getSharedPreferences("Setup", 0);
            // The defaults "" and 0 show when nothing has been saved.
            System.out.println("Web server from the routing file: " + setup.getString("ServerAddress", "")
                    + ":" + setup.getInt("ServerPort", 0));

            View screen = activity.getWindow().getDecorView();
            // The native graphics mode makes draw() paint real pixels, so the screenshot is not
            // blank.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist, as it does under a Maven build.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            // The server is stopped even when a step above throws.
            server.stop();
        }
    }
}
