/*
 * Static wrappers that pass tag and message unchanged to android.util.Log at debug and warn level.
 */
package net.norvovex.tools;

import android.util.Log;

/**
 * The SDK's log calls, written to Android's log.
 */
public class AppLog {

    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        Log.w(tag, msg);
    }
}
