/*
 * STAND-IN for Google Cloud Messaging (Play services, not served by any registry here).
 * register() hands out this install's registration id: made once, then kept in SharedPreferences,
 * as GCM keeps one id per app install. No message is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context ctx) {
        return new GoogleCloudMessaging(ctx);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String regid = prefs.getString("regid", null);
        if (regid == null) {
            regid = "gcm-" + UUID.randomUUID();
            prefs.edit().putString("regid", regid).apply();
        }
        return regid;
    }
}
