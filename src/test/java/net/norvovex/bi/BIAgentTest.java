/*
 * Robolectric tests of BIAgent against an in-process StandInServer. Before each test the agent's
 * static instance is reset and the bi.url system property is pointed at the server, and the test
 * then takes decoded events from the server's blocking queue. They check four things: init sends
 * one BI Started event and ignores an earlier post and a second init; each event carries its
 * fields; nothing is sent offline; and the sign-in date is stored only after a successful send.
 */
package net.norvovex.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import net.norvovex.tools.Machine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BIAgentTest {

    /**
     * Shared by all tests, started once for the class and stopped after it.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and the config path is resolved against the
        // working directory.
        server = new StandInServer(0, Path.of("stubs/server/config"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The agent is process-wide: each test starts without one, as the app does. */
    @Before
    public void resetAgent() throws Exception {
        // Clears the private static singleton by reflection, so renaming that field in BIAgent
        // breaks every test here.
        Field instance = BIAgent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The port is known only once the server is running, so the URL is built here.
        System.setProperty("bi.url", "http://127.0.0.1:" + server.port() + "/md.bi.php");
        // Dropping leftovers means a late event from an earlier test cannot be taken for this
        // one's.
        server.events.clear();
    }

    private static Map<String, String> nextEvent() throws InterruptedException {
        // Waits up to 10 s for the asynchronous send; null means no event came.
        Map<String, String> event = server.events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event arrived", event);
        return event;
    }

    private static void assertNothingSent() throws InterruptedException {
        // One second with no event counts as nothing sent.
        assertNull(server.events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void initSendsBiStartedOnceAndNothingBefore() throws Exception {
        // Posted before init, this event is expected to be dropped, not queued, because the first
        // event received must be BI Started.
        BIAgent.postEvents("early");
        BIAgent.init(app, "app1", "ch1");
        // The second init is expected to be ignored: the event still carries app1 and ch1, and no
        // second BI Started follows.
        BIAgent.init(app, "app2", "ch2");

        Map<String, String> event = nextEvent();
        assertEquals("BI Started", event.get("event_name"));
        assertEquals("app1", event.get("app_id"));
        assertEquals("ch1", event.get("channel"));
        assertNothingSent();
    }

    @Test
    public void postEventsSendsEveryFieldDecoded() throws Exception {
        BIAgent.init(app, "app1", "ch1");
        // Takes the BI Started event so that the next poll sees level_up.
        nextEvent();
        // ticket is in whole seconds and must lie between this moment and the moment the event has
        // arrived.
        long before = System.currentTimeMillis() / 1000;
        // Six params are posted. The one with an empty name is expected to be left out along with
        // its value, and the others keep their argument position, so c and e stay numbered 3 and
        // 5. The sixth is expected to be left out, which caps the event at five slots.
        BIAgent.postEvents("level_up", new BIEventParam("a", "1"), new BIEventParam("", "x"),
                new BIEventParam("c", "3"), new BIEventParam("d", "4"), new BIEventParam("e", "5"),
                new BIEventParam("f", "6"));

        Map<String, String> event = nextEvent();
        assertEquals("level_up", event.get("event_name"));
        assertEquals("app1", event.get("app_id"));
        assertEquals("ch1", event.get("channel"));
        assertEquals(Machine.getToken(app), event.get("user_token"));
        assertEquals(Build.MODEL, event.get("model"));
        assertEquals("US", event.get("country"));
        assertEquals("1.0", event.get("version"));
        long ticket = Long.parseLong(event.get("ticket"));
        assertTrue(ticket >= before && ticket <= System.currentTimeMillis() / 1000);
        assertEquals("a", event.get("param_name1"));
        assertEquals("1", event.get("param_value1"));
        assertFalse(event.containsKey("param_name2") || event.containsKey("param_value2"));
        assertEquals("c", event.get("param_name3"));
        assertEquals("e", event.get("param_name5"));
        assertEquals("5", event.get("param_value5"));
        assertFalse(event.containsKey("param_name6"));
    }

    @Test
    public void nothingSentWithoutNetwork() throws Exception {
        BIAgent.init(app, "app1", "ch1");
        nextEvent();
        // With a null active network, BIProfile.networkisConnect gives false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BIAgent.postEvents("offline");
        assertNothingSent();
    }

    @Test
    public void signInRecordedOnlyAfterSuccess() throws Exception {
        BIAgent.init(app, "app1", "ch1");
        nextEvent();

        // The server answers this path with 404, so the sign-in send fails.
        System.setProperty("bi.url", "http://127.0.0.1:" + server.port() + "/not-served.php");
        BIAgent.signInEveryDay();
        // A failed send puts nothing in the queue to wait on, so a fixed wait gives it time to
        // finish before the check.
        Thread.sleep(1000);
        assertFalse(BIProfile.isSigninToday(app));

        System.setProperty("bi.url", "http://127.0.0.1:" + server.port() + "/md.bi.php");
        BIAgent.signInEveryDay();
        assertEquals("signin", nextEvent().get("event_name"));
        // The date is expected to be written after the send completes, so it is polled for up to
        // 10 s.
        for (int i = 0; i < 100 && !BIProfile.isSigninToday(app); i++)
            Thread.sleep(100);
        assertTrue(BIProfile.isSigninToday(app));

        // Sign-in is already recorded for today, so a third call must send nothing.
        BIAgent.signInEveryDay();
        assertNothingSent();
    }
}
