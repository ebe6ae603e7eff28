/*
 * Android service that, on every start, begins OnlineConfig's check schedule and BIAgent's daily
 * sign-in.
 */
package net.norvovex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.norvovex.bi.BIAgent;
import net.norvovex.tools.OnlineConfig;

/**
 * Started by BootReceiver: sets the SDK's background parts going.
 */
public class NoticeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        OnlineConfig.getInstance(this).startCheckSchedule();
        BIAgent.signInEveryDay();
        // START_STICKY has the system recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
