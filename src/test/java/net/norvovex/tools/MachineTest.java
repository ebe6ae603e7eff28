/*
 * Robolectric tests of Machine's token, its call-state check and its startService helper. Shadows
 * set the telephony call state, and the tests read back the service intents that Robolectric
 * records without starting anything.
 */
package net.norvovex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MachineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenIsUppercaseHexAndKept() {
        String token = Machine.getToken(app);
        // Expected: exactly 32 uppercase hex characters, and the same value on a second call.
        assertTrue(token, token.matches("[0-9A-F]{32}"));
        assertEquals(token, Machine.getToken(app));
    }

    @Test
    public void callingWhileRingingOrOffHook() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The idle call state counts as not calling, while ringing and off-hook both count as
        // calling.
        assertFalse(Machine.isTelephonyCalling(app));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(Machine.isTelephonyCalling(app));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Machine.isTelephonyCalling(app));
    }

    @Test
    public void startServiceSendsActionToPackage() {
        // true means the request was handed to Android. The recorded intent carries the action and
        // is limited to the given package.
        assertTrue(Machine.startService(app, "com.example.host", "com.example.host.START"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.example.host.START", started.getAction());
        assertEquals("com.example.host", started.getPackage());
    }

    @Test
    public void startServiceRefusedGivesFalse() {
        // A context whose startService always throws SecurityException, like a platform refusal.
        // Machine is expected to catch it and return false.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new SecurityException("not allowed");
            }
        };
        assertFalse(Machine.startService(refusing, "com.example.host", "com.example.host.START"));
    }
}
