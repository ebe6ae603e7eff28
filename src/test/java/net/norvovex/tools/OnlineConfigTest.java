/*
 * Robolectric tests of OnlineConfig's fetch schedule against a server that serves the
 * stubs/server/config folder. Each test clears the static instance, points online.config.url at a
 * base path, starts the schedule and waits for the first fetch. It then reads the stored values
 * back through the static getString.
 */
package net.norvovex.tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /** OnlineConfig is process-wide: each test starts without one, as the app does. */
    @Before
    public void startServer() throws Exception {
        Field instance = OnlineConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new StandInServer(0, Path.of("stubs/server/config"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the schedule against the given base and waits until its first fetch is done. */
    private void fetchFrom(String base) throws InterruptedException {
        System.setProperty("online.config.url", "http://127.0.0.1:" + server.port() + base);
        OnlineConfig config = OnlineConfig.getInstance(app);
        config.startCheckSchedule();
        CountDownLatch fetched = new CountDownLatch(1);
        // Handler tasks run in the order they were posted, so this countdown runs only after the
        // fetch that the schedule posted before it.
        config.updateHandler.post(fetched::countDown);
        // The await result is ignored, so after 10 s the test goes on and fails on the values
        // instead.
        fetched.await(10, TimeUnit.SECONDS);
    }

    @Test
    public void scheduleStoresEveryKeyAsText() throws Exception {
        fetchFrom("/");
        // Every value is stored as text: 30 and true come back as the strings "30" and "true".
        assertEquals("Hello from the config host", OnlineConfig.getString(app, "welcome_text", "none"));
        assertEquals("30", OnlineConfig.getString(app, "check_minutes", "none"));
        assertEquals("true", OnlineConfig.getString(app, "ads_enabled", "none"));
        // A key the server never sent gives the caller's default.
        assertEquals("none", OnlineConfig.getString(app, "never_stored", "none"));
    }

    @Test
    public void failedFetchKeepsEarlierValues() throws Exception {
        // Written straight into the "OnlineConfig" preferences file, which getString is expected
        // to read.
        app.getSharedPreferences("OnlineConfig", Context.MODE_PRIVATE).edit().putString("welcome_text", "earlier").commit();
        // The test expects nothing to be served under this base. The fetch fails, so the earlier
        // value must survive and no new key may appear.
        fetchFrom("/missing/");
        assertEquals("earlier", OnlineConfig.getString(app, "welcome_text", "none"));
        assertEquals("none", OnlineConfig.getString(app, "check_minutes", "none"));
    }
}
