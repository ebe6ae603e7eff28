/*
 * Robolectric run of the whole start path: the app initialises BIAgent, a boot broadcast reaches
 * the receiver, and the service it asked for is built and started. The run then polls until a
 * config value is stored and today's sign-in is recorded, and prints what it found. It asserts
 * nothing, so its output is only for reading.
 */
package net.norvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import net.norvovex.bi.BIAgent;
import net.norvovex.bi.BIProfile;
import net.norvovex.service.NoticeService;
import net.norvovex.tools.OnlineConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK run in its host, as the README's second command starts it (the plain test command leaves it
 * out): the app's part and Android's, with the server stand-in receiving.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app.
        BIAgent.init(app, "example-app", "example-channel");
        // Android: the boot broadcast, then the service that BootReceiver asked for.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must be idled before the
        // started-service intent exists.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService without running it, so building the service from that
        // intent is what runs onStartCommand.
        Robolectric.buildService(NoticeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // Waits at most 100 × 100 ms = 10 s and stops early once both results are in.
        for (int i = 0; i < 100 && (OnlineConfig.getString(app, "welcome_text", null) == null || !BIProfile.isSigninToday(app)); i++)
            Thread.sleep(100);
        for (String key : new String[] {"welcome_text", "check_minutes", "ads_enabled"})
            System.out.println("config " + key + " = " + OnlineConfig.getString(app, key, "(not stored)"));
        System.out.println("sign-in recorded today: " + BIProfile.isSigninToday(app));
    }
}
