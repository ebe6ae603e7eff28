/*
 * Static device helpers: a persistent random device token kept in default shared preferences, the
 * MD5 hex routine that builds it, a check for an active or ringing call, and starting a service by
 * action name within a given package.
 */
package net.norvovex.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class Machine {



    /**
     * Returns the stored device token, generating and saving one if none exists yet.
     */
    public static String getToken(Context ctx) {

        String token = PreferenceManager.getDefaultSharedPreferences(ctx).getString("bi_token", "");
        if (TextUtils.isEmpty(token)) {
            // A fresh token is the uppercase 32-character MD5 of a random UUID joined with the
            // current milliseconds; commit writes it synchronously so every later call returns the
            // same value until the preference is cleared.
            token = md5(UUID.randomUUID().toString() + System.currentTimeMillis()).toUpperCase();
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("bi_token", token).commit();
        }


        return token;
    }

    /**
     * Returns lowercase hex, or "" if hashing throws; an empty result makes getToken generate
     * again on its next call.
     */
    private static String md5(String plain) {
        String md5 = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(plain.getBytes());
            byte[] aDigest = m.digest();
            BigInteger aBigIn = new BigInteger(1, aDigest);
            md5 = aBigIn.toString(16);
            // BigInteger drops leading zero nibbles, e.g. a digest whose first byte is 0x0a yields
            // 31 digits, so zeros are prepended up to 32.
            while (md5.length() < 32)
                md5 = "0" + md5;

        } catch (Exception e) {
            md5 = "";
        }
        return md5;
    }


    public static boolean isTelephonyCalling(Context context) {
        boolean flag = false;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True while off-hook or ringing; idle returns false.
        if (TelephonyManager.CALL_STATE_OFFHOOK == telephony.getCallState() || TelephonyManager.CALL_STATE_RINGING == telephony
                .getCallState()) {
            flag = true;
        }
        return flag;
    }

    public static boolean startService(Context ctx,String packageName, String serviceName) {
        try {
            // serviceName is used as the intent action. From Lollipop on, implicit service intents
            // are rejected, so setPackage makes the intent explicit.
            Intent intent = new Intent(serviceName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                intent.setPackage(packageName);
            ctx.startService(intent);
            AppLog.w("tool", "startService" + serviceName);

        } catch (Exception e) {
            AppLog.w("tool", e.getMessage());
            // False only when starting the service threw; true does not confirm the service is
            // running.
            return false;
        }

        return true;
    }

}
