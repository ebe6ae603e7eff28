/*
 * Sends analytics events to an HTTP endpoint from one background handler thread. init creates the
 * shared instance once and queues a start event; postEvents and signInEveryDay do nothing until
 * init has run. Each queued event first checks connectivity, then Base64-encodes the app id,
 * channel, device token, model, country, current Unix seconds, event name, app version and up to
 * five name/value pairs, and posts them as form parameters. A successful "signin" post records the
 * day through BIProfile, so signInEveryDay skips later calls that day. Exceptions while building
 * or sending a request are caught and dropped.
 */
package net.norvovex.bi;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

public class BIAgent {
    /**
     * Set only by init and null until then, which is why every static entry point checks
     * getInstance() first.
     */
    private static BIAgent instance = null;
    private HandlerThread biThread = null;
    private Handler biHandler = null;
    private String appId;
    private String channel;
    private Context context;


    public BIAgent(Context context,String appId,String channel)
    {
        this.context = context;
        this.appId = appId;
        this.channel = channel;
        biThread = new HandlerThread("BI Thread", Thread.NORM_PRIORITY);
        // With a per-thread handler installed, an exception escaping a queued task ends this
        // thread without reaching the process-wide default handler.
        biThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {

            }
        });
        biThread.start();
        // Bound to biThread's looper, so posted events run one at a time, in the order they were
        // posted.
        biHandler = new Handler(biThread.getLooper());
    }

    public static BIAgent getInstance()
    {
        return instance;
    }

    public String getChannel()
    {
        return channel;
    }

    public String getAppId()
    {
        return appId;
    }

    public Context getContext()
    {
        return context;
    }


    /**
     * Only the first call takes effect; later calls with other values are ignored and queue no
     * start event.
     */
    public static void init(Context context,String appId,String channel)
    {

        if (instance == null) {
            instance = new BIAgent(context, appId, channel);
            // Queues a "BI Started" event with no parameters.
            instance.doPrivatePostEvents("BI Started");
        }
    }



    /**
     * The event is silently dropped when init has not run yet.
     */
    public static void postEvents(final String eventName, final BIEventParam... eventParams)
    {
        if (getInstance()!=null)
            getInstance().doPrivatePostEvents(eventName,eventParams);
    }


    private void doPrivatePostEvents(final String eventName, final BIEventParam... eventParams)
    {
        // Defers all work to biThread, so the network request never runs on the caller's thread.
        biHandler.post(new Runnable() {
            @Override
            public void run() {
                doPostEvents(eventName,eventParams);
            }
        });
    }



    private void doPostEvents(final String eventName, final BIEventParam... eventParams)
    {

        // Events raised while offline are discarded, not kept for a later retry.
        if (!BIProfile.networkisConnect(getInstance().getContext()))
            return;

        try {

            AsyncHttpClient client = new AsyncHttpClient();
            client.setEnableRedirects(true, true, true);
            client.log.setLoggingEnabled(false);

            // The endpoint can be overridden with the system property bi.url.
            String url = System.getProperty("bi.url", "http://svr2.analytics.example/md.bi.php");
            RequestParams params =  new RequestParams();

            // Every value is encoded from the platform-default charset bytes, and Base64.DEFAULT
            // adds line breaks, including a trailing newline, to each encoded value.
            params.put("app_id",new String(Base64.encode(getInstance().getAppId().getBytes(),Base64.DEFAULT)));
            params.put("channel",new String(Base64.encode(getInstance().getChannel().getBytes(),Base64.DEFAULT)));
            params.put("user_token",new String(Base64.encode(BIProfile.getToken(getInstance().getContext()).getBytes(),Base64.DEFAULT)));
            params.put("model",new String(Base64.encode(BIProfile.getPhoneModel().getBytes(),Base64.DEFAULT)));
            params.put("country",new String(Base64.encode(BIProfile.getCountry(getInstance().getContext()).getBytes(),Base64.DEFAULT)));
            // Whole seconds, e.g. getTime() of 12345 ms gives "12" before encoding.
            params.put("ticket",new String(Base64.encode(String.valueOf(new Date().getTime()/1000).getBytes(),Base64.DEFAULT)));
            params.put("event_name",new String(Base64.encode(eventName.getBytes(),Base64.DEFAULT)));
            params.put("version",new String(Base64.encode(BIProfile.getVersionName(getInstance().getContext()).getBytes(),Base64.DEFAULT)));

            // Only the first five params are used, index i filling param_nameN/param_valueN with N
            // = i+1. A pair with an empty or null name or value is skipped but still uses its
            // slot: [("a","1"),("b",""),("c","3")] sends only slots 1 and 3. A null element throws
            // and the outer catch drops the whole event.
            for(int i =0 ;i<eventParams.length;i++)
            {
                if (i>4)
                    break;
                switch (i) {
                    case 0:
                        if (!TextUtils.isEmpty(eventParams[i].paramName) && !TextUtils.isEmpty(eventParams[i].paramValue)) {
                            params.put("param_name1", new String(Base64.encode(eventParams[i].paramName.getBytes(), Base64.DEFAULT)));
                            params.put("param_value1", new String(Base64.encode(eventParams[i].paramValue.getBytes(), Base64.DEFAULT)));
                        }
                        break;
                    case 1:
                        if (!TextUtils.isEmpty(eventParams[i].paramName) && !TextUtils.isEmpty(eventParams[i].paramValue)) {
                            params.put("param_name2", new String(Base64.encode(eventParams[i].paramName.getBytes(), Base64.DEFAULT)));
                            params.put("param_value2", new String(Base64.encode(eventParams[i].paramValue.getBytes(), Base64.DEFAULT)));
                        }
                        break;
                    case 2:
                        if (!TextUtils.isEmpty(eventParams[i].paramName) && !TextUtils.isEmpty(eventParams[i].paramValue)) {
                            params.put("param_name3", new String(Base64.encode(eventParams[i].paramName.getBytes(), Base64.DEFAULT)));
                            params.put("param_value3", new String(Base64.encode(eventParams[i].paramValue.getBytes(), Base64.DEFAULT)));
                        }
                        break;
                    case 3:
                        if (!TextUtils.isEmpty(eventParams[i].paramName) && !TextUtils.isEmpty(eventParams[i].paramValue)) {
                            params.put("param_name4", new String(Base64.encode(eventParams[i].paramName.getBytes(), Base64.DEFAULT)));
                            params.put("param_value4", new String(Base64.encode(eventParams[i].paramValue.getBytes(), Base64.DEFAULT)));
                        }
                        break;
                    case 4:
                        if (!TextUtils.isEmpty(eventParams[i].paramName) && !TextUtils.isEmpty(eventParams[i].paramValue)) {
                            params.put("param_name5", new String(Base64.encode(eventParams[i].paramName.getBytes(), Base64.DEFAULT)));
                            params.put("param_value5", new String(Base64.encode(eventParams[i].paramValue.getBytes(), Base64.DEFAULT)));
                        }
                        break;
                }
            }

            // Only a successful "signin" post marks the day; a failed or offline attempt leaves it
            // unmarked, so a later signInEveryDay call tries again.
            client.post(url,params,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {

                        // Matched case-insensitively, so "SignIn" also marks the day.
                        if (eventName.equalsIgnoreCase("signin"))
                            BIProfile.setSigninedToday(context);
                    }catch (Exception e)
                    {

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });

        } catch (Exception e) {

        }
    }

    /**
     * Queues a "signin" event only when BIProfile reports no recorded sign-in today and init has
     * run.
     */
    public static void signInEveryDay()
    {
        if (getInstance()!=null)
            if (!BIProfile.isSigninToday(getInstance().getContext()))
            {
                postEvents("signin");
            }
    }


}
