/*
 * Builds the Retrofit service on GlobalVars.API_BASE_URL and keeps the user's access token and
 * its type in SharedPreferences.
 */
package com.jaldarix.API;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldarix.sphere.vars.GlobalVars;

import retrofit.RestAdapter;

/**
 * Builds the REST service and owns the "api" preferences file, where the token and its type are
 * saved together under the keys "token" and "token_type".
 */
public class ApiServiceProvider {

    private static final String PREFS = "api";
    private static final String TOKEN_TYPE_OAUTH2 = "oauth2";
    private static final String TOKEN_TYPE_ANONYMOUS = "anonymous";

    private final ApiServicesInterface apiService;

    /**
     * Private, so instances come only from getInstance, and each instance builds its service once.
     */
    private ApiServiceProvider() {
        apiService = new RestAdapter.Builder()
                .setEndpoint(GlobalVars.API_BASE_URL)
                .build()
                .create(ApiServicesInterface.class);
    }

    /**
     * Each call returns a new provider with a newly built service; nothing is kept between calls.
     */
    public static ApiServiceProvider getInstance(Context ctx) {
        return new ApiServiceProvider();
    }

    public ApiServicesInterface getApiService() {
        return apiService;
    }

    /**
     * Going through the application context gives the same file whatever Context the caller holds.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getAccessTokenUser(Context ctx) {
        // Gives null until a token is saved, and the API calls then send no Authorization header.
        return prefs(ctx).getString("token", null);
    }

    public static String getAccessTokenType(Context ctx) {
        return prefs(ctx).getString("token_type", "");
    }

    /**
     * Both keys go in one edit, so the token and its type change together; apply updates the
     * in-memory values at once and writes to disk in the background.
     */
    public static void setAccessTokenUser(Context ctx, String token, boolean anonymous) {
        prefs(ctx).edit()
                .putString("token", token)
                .putString("token_type", anonymous ? TOKEN_TYPE_ANONYMOUS : TOKEN_TYPE_OAUTH2)
                .apply();
    }
}
