/*
 * STAND-IN for the LinkedIn mobile SDK: GET requests on LinkedIn's API with the session's token.
 * LinkedIn's API host is replaced by the "linkedin.api.url" setting (this machine by default).
 * Listeners are called on the main thread.
 */
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class APIHelper {

    private static final String LINKEDIN_API = "https://api.linkedin.com";

    public static APIHelper getInstance(Context ctx) {
        return new APIHelper();
    }

    public void getRequest(final Context ctx, final String url, final ApiListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String base = System.getProperty("linkedin.api.url", "http://localhost:8089/linkedin");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(LINKEDIN_API, base)).openConnection();
                    connection.setRequestProperty("Authorization", "Bearer "
                            + LISessionManager.getInstance(ctx).getSession().getAccessToken().getValue());
                    if (connection.getResponseCode() != 200) {
                        throw new Exception("HTTP " + connection.getResponseCode());
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    final ApiResponse response = new ApiResponse(body.toString("UTF-8"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onApiSuccess(response);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onApiError(new LIApiError(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }
}
