/*
 * Stand-in for the XDUpdate library's XdJsonOnlineConfig, which no registry serves. It holds only what
 * OnlineConfig calls: getOnlineConfig() GETs the map URL, blocking, and hands the body parsed as a JSON
 * object to onConfigAcquired, or the error to onFailure.
 */
package com.xdandroid.xdupdate;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class XdJsonOnlineConfig {

    private final boolean debugMode;
    private final String mapUrl;
    private final OnConfigAcquiredListener listener;

    private XdJsonOnlineConfig(Builder builder)
    {
        debugMode = builder.debugMode;
        mapUrl = builder.mapUrl;
        listener = builder.listener;
    }

    public void getOnlineConfig()
    {
        JSONObject config;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mapUrl).openConnection();
            try {
                if (connection.getResponseCode() != 200)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + mapUrl);
                try (InputStream in = connection.getInputStream()) {
                    config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            if (debugMode)
                e.printStackTrace();
            listener.onFailure(e);
            return;
        }
        listener.onConfigAcquired(config);
    }

    public interface OnConfigAcquiredListener {
        void onConfigAcquired(JSONObject jsonObject);

        void onFailure(Throwable e);
    }

    public static class Builder {
        private boolean debugMode;
        private String mapUrl;
        private OnConfigAcquiredListener listener;

        public Builder setDebugMode(boolean debugMode)
        {
            this.debugMode = debugMode;
            return this;
        }

        public Builder setMapUrl(String mapUrl)
        {
            this.mapUrl = mapUrl;
            return this;
        }

        public Builder setOnConfigAcquiredListener(OnConfigAcquiredListener listener)
        {
            this.listener = listener;
            return this;
        }

        public XdJsonOnlineConfig build()
        {
            return new XdJsonOnlineConfig(this);
        }
    }
}
