/*
 * Starts NoticeService for any broadcast it receives, as onReceive never checks the intent's
 * action. A failure to start the service is logged under the tag "StateReceiver" and otherwise
 * ignored, so the receiver itself never throws.
 */
package net.norvovex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.norvovex.service.NoticeService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        startSDK(context);

    }

    private void startSDK(Context context)
    {
        try {

            // Explicit intent naming the service class, so no action or package lookup is needed.
            Intent serviceIntent = new Intent(context, NoticeService.class);
            context.startService(serviceIntent);
        }
        catch (Exception e)
        {
            Log.e("StateReceiver",e.getMessage());
        }

    }
}
