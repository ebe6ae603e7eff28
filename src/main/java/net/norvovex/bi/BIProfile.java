/*
 * Static helpers that read the network state, a token from Machine, the model, the locale's
 * country and the version name, and keep today's sign-in in the default shared preferences.
 * isSigninToday and setSigninedToday use the same key and the same today() format, so a stored
 * date matches only on the same local calendar day.
 */
package net.norvovex.bi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import net.norvovex.tools.Machine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device and app facts that BIAgent sends with each event, and the record of today's sign-in.
 */
public class BIProfile {

    public static boolean networkisConnect(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network at all, getActiveNetworkInfo gives null, which counts as not
        // connected.
        return info != null && info.isConnected();
    }

    public static String getToken(Context context)
    {
        return Machine.getToken(context);
    }

    public static String getPhoneModel()
    {
        return String.valueOf(Build.MODEL);
    }

    public static String getCountry(Context context)
    {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getVersionName(Context context)
    {
        try {
            // String.valueOf turns a null versionName into the text "null".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // Any lookup failure gives an empty string instead of an exception.
            return "";
        }
    }

    public static boolean isSigninToday(Context context)
    {
        // With no date stored yet, the result is false.
        return today().equals(PreferenceManager.getDefaultSharedPreferences(context).getString("bi_signin_date", ""));
    }

    public static void setSigninedToday(Context context)
    {
        // commit writes synchronously, so an isSigninToday call right after this one already sees
        // the date.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bi_signin_date", today()).commit();
    }

    private static String today()
    {
        // The default time zone applies, so the day changes at local midnight. Locale.US keeps the
        // digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
