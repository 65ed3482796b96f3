/*
 * Keeps the app's data (the signed-in user, as JSON) in SharedPreferences, and gives the device's
 * last known position.
 */
package com.jaldarix.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.jaldarix.models.v2.User;

public class AppDatasManager {

    /**
     * Every read and write goes to one private preference file named "app_datas", opened from the
     * application context, so any Context reaches the same store.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("app_datas", Context.MODE_PRIVATE);
    }

    public static void setAppDatas(Context ctx, Object datas, String key) {
        // Any object is turned into JSON by Gson and stored under key, replacing an earlier value
        // for that key; apply() writes in the background.
        prefs(ctx).edit().putString(key, new Gson().toJson(datas)).apply();
    }

    /**
     * The stored user, or null while none is stored.
     */
    public static User getUserAppDatas(Context ctx) {
        return new Gson().fromJson(prefs(ctx).getString("user", null), User.class);
    }

    public static Double getGlobalLatitude(Context ctx) {
        Location location = lastLocation(ctx);
        return location == null ? null : location.getLatitude();
    }

    public static Double getGlobalLongitude(Context ctx) {
        Location location = lastLocation(ctx);
        return location == null ? null : location.getLongitude();
    }

    /**
     * Only the passive provider's last fix is read and no new fix is requested; without location
     * permission the SecurityException gives null, which both getters return as null.
     */
    private static Location lastLocation(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            return lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
