/*
 * STAND-IN for the LinkedIn mobile SDK (a sign-in service, not rebuilt). init() asks the
 * installed LinkedIn app to authorize, for a result; the app answers with its access token in
 * the "token" extra, which onActivityResult keeps as the session before telling the listener.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    public static final int LI_SDK_AUTH_REQUEST_CODE = 3672;
    public static final String AUTHORIZE_ACTION = "com.linkedin.android.auth.AUTHORIZE_APP";

    private static final LISessionManager instance = new LISessionManager();
    private final LISession session = new LISession();
    private AuthListener authListener;

    public static LISessionManager getInstance(Context ctx) {
        return instance;
    }

    public LISession getSession() {
        return session;
    }

    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        authListener = listener;
        Intent intent = new Intent(AUTHORIZE_ACTION).setPackage("com.linkedin.android");
        intent.putExtra("scope", scope.toString());
        activity.startActivityForResult(intent, LI_SDK_AUTH_REQUEST_CODE);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LI_SDK_AUTH_REQUEST_CODE || authListener == null) {
            return;
        }
        String token = data == null ? null : data.getStringExtra("token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            session.setAccessToken(new AccessToken(token));
            authListener.onAuthSuccess();
        } else {
            authListener.onAuthError(new LIAuthError("USER_CANCELLED"));
        }
    }
}
