/*
 * Fetches a remote JSON config and copies each top-level key into the "OnlineConfig" shared
 * preferences as a string, where getString reads it back with a default. getInstance lazily
 * creates a single instance tied to the first context passed, which owns a background handler
 * thread. startCheckSchedule posts, at most once per instance, a task that wakes every minute and
 * fetches when at least 30 minutes have passed since the last fetch, so the first run fetches at
 * once. Stored keys are never removed, so values from earlier fetches persist until a later fetch
 * overwrites them.
 */
package net.norvovex.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.xdandroid.xdupdate.XdJsonOnlineConfig;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class OnlineConfig {
    private static OnlineConfig instance = null;

    HandlerThread updateThread = null;
    Handler updateHandler = null;
    Context context = null;
    boolean isStarted = false;

    /**
     * Epoch milliseconds before which no fetch starts; 0 makes the first check fetch immediately.
     * Read and written only on updateThread.
     */
    private long nextRuntime = 0;



    /**
     * The context from the first call is kept; contexts passed later are ignored.
     */
    public static OnlineConfig getInstance(Context context)
    {
        if(instance==null)
        {
            instance = new OnlineConfig(context);
        }
        return instance;
    }



    public OnlineConfig(Context context) {
        this.context = context;
        updateThread = new HandlerThread("Update Online Thread", Thread.NORM_PRIORITY);
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper());
    }


    /**
     * Static, so it works without an instance or a completed fetch; it returns defalutValue when
     * the key was never stored or reading throws.
     */
    public static String getString(Context context,String key,String defalutValue)
    {
        String result = "";
        try {
            SharedPreferences sp = context.getSharedPreferences("OnlineConfig", Context.MODE_PRIVATE);
            result = sp.getString(key, defalutValue);
        }
        catch (Exception e)
        {
            result = defalutValue;
        }

        return result;

    }




    public void startCheckSchedule()
    {
        // Guards against posting a second self-repeating task.
        if (!isStarted)
        {
            isStarted = true;
            updateHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (new Date().getTime()>=nextRuntime)
                    {
                        // E.g. a fetch at t=0 sets this to 1,800,000; checks about every 60,000 ms
                        // skip until one runs at or after 1,800,000 and fetches again.
                        nextRuntime = new Date().getTime() + 30 * 60 * 1000;
                        retrieveRemoteConfig();
                    }

                    // Reposts itself unconditionally, so the check loop runs for as long as the
                    // thread lives.
                    updateHandler.postDelayed(this, 60*1000);
                }
            });

        }
    }

    private void retrieveRemoteConfig()
    {

        try {

                // The file name appends the lowercased package name and "_we_main_v1_config.json"
                // to the base, e.g. package com.Foo.App gives
                // "com.foo.app_we_main_v1_config.json"; the base comes from the system property
                // online.config.url when it is set.
                final String path = System.getProperty("online.config.url", "https://raw.githubusercontent.com/sample-dev/solution/master/docs/")+context.getPackageName().toLowerCase()+"_"+"WE_MAIN_V1".toLowerCase()+"_config.json";


                XdJsonOnlineConfig onlineConfig = new XdJsonOnlineConfig.Builder().setDebugMode(false)
                        .setMapUrl(path).setOnConfigAcquiredListener(new XdJsonOnlineConfig.OnConfigAcquiredListener() {
                            @Override
                            public void onConfigAcquired(JSONObject jsonObject) {

                                try {
                                    AppLog.d("ErAd", "Online Config Loaded");

                                    // Each value goes through JSONObject.getString, so numbers and
                                    // booleans are stored as text. Each key is committed
                                    // separately, so a failure on one key is logged and the rest
                                    // are still written.
                                    for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {


                                        String key = iter.next();
                                        try {
                                            SharedPreferences sp=context.getSharedPreferences("OnlineConfig", Context.MODE_PRIVATE);
                                            sp.edit().putString(key,jsonObject.getString(key)).commit();
                                            AppLog.d("ErAd", "Online Config Writed");
                                        } catch (Exception e) {
                                            AppLog.d("ErAd", "Online Config Write Error");
                                        }
                                    }

                                } catch (Exception e) {
                                }


                            }

                            @Override
                            public void onFailure(Throwable e) {
                                AppLog.d("ErAd", "Online onFailure:" + e.getMessage());
                            }
                        }).build();
                // Starts the fetch; results arrive only through the listener above.
                onlineConfig.getOnlineConfig();


        } catch (Exception e) {
        }
    }

}
