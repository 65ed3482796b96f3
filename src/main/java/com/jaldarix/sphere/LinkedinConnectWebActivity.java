/*
 * LinkedIn sign-in in a WebView, for devices without the LinkedIn app. The OAuth redirect is
 * caught here; the code is exchanged for an access token and the profile is fetched, then the
 * profile JSON with the token comes back as "linkedin_infos" (result 111). A refusal, a failure
 * or back gives result 222 with an "error" text.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldarix.sphere.vars.GlobalVars;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LinkedinConnectWebActivity extends AppCompatActivity {

    private static final int RESULT_OK_LINKEDIN = 111;
    private static final int RESULT_CANCELED_LINKEDIN = 222;
    /**
     * Must stay identical in three places: the prefix caught in shouldOverrideUrlLoading, the
     * redirect_uri of the authorization page, and the redirect_uri of the token exchange, because
     * OAuth 2 needs the two requests to agree.
     */
    private static final String REDIRECT_URI = "sphere://linkedin-callback";
    /**
     * The field selector asks LinkedIn for exactly the parts the Linkedin model reads, positions
     * included.
     */
    private static final String PROFILE_FIELDS = "/v1/people/~:(id,picture-url,headline,summary,first-name,last-name,email-address,public-profile-url,positions)?format=json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The client sees every navigation, so the redirect to the custom scheme is handled here
        // instead of being loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    // Returning false lets the WebView load the LinkedIn pages itself.
                    return false;
                }
                final String code = Uri.parse(url).getQueryParameter("code");
                // A redirect without a code, as when the user declines, ends with the cancel text.
                if (code == null) {
                    returnError(getString(R.string.cancel));
                } else {
                    // The exchange uses blocking network calls, which Android forbids on the main
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchProfile(code);
                        }
                    }).start();
                }
                // Returning true stops the WebView from trying to open the custom scheme.
                return true;
            }
        });
        webView.loadUrl(GlobalVars.LINKEDIN_BASE_URL + "/oauth/v2/authorization?response_type=code&client_id="
                + getString(R.string.app_name) + "&redirect_uri=" + Uri.encode(REDIRECT_URI));
    }

    @Override
    public void onBackPressed() {
        // Back gives the same result as a refusal, instead of leaving with no result.
        returnError(getString(R.string.cancel));
    }

    private void fetchProfile(String code) {
        try {
            HttpURLConnection tokenRequest = (HttpURLConnection) new URL(GlobalVars.LINKEDIN_BASE_URL + "/oauth/v2/accessToken").openConnection();
            // Writing a body makes HttpURLConnection send a POST.
            tokenRequest.setDoOutput(true);
            try (OutputStream out = tokenRequest.getOutputStream()) {
                out.write(("grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
                        + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8")).getBytes("UTF-8"));
            }
            // A missing access_token makes get return null and this call throw, so it lands in the
            // catch below like any network failure.
            String accessToken = readJson(tokenRequest).get("access_token").getAsString();

            HttpURLConnection profileRequest = (HttpURLConnection) new URL(GlobalVars.LINKEDIN_BASE_URL + PROFILE_FIELDS).openConnection();
            profileRequest.setRequestProperty("Authorization", "Bearer " + accessToken);
            JsonObject profile = readJson(profileRequest);
            // The token goes into the profile JSON under the name of the Linkedin model's field,
            // so the caller gets both in one extra.
            profile.addProperty("accessToken", accessToken);

            final Intent data = new Intent();
            data.putExtra("linkedin_infos", profile.toString());
            // setResult and finish go through the UI thread because this code runs on the worker
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK_LINKEDIN, data);
                    finish();
                }
            });
        } catch (Exception e) {
            // Any failure, whether an HTTP error, bad JSON or a missing key, ends as result 222
            // with the connect error text.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    returnError(getString(R.string.linkedin_connect_error));
                }
            });
        }
    }

    private static JsonObject readJson(HttpURLConnection connection) throws Exception {
        // getInputStream throws on an HTTP error status, so an error body is never parsed here.
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Runs on the UI thread only: it is called from the WebView client, from back, or through
     * runOnUiThread.
     */
    private void returnError(String error) {
        Intent data = new Intent();
        data.putExtra("error", error);
        setResult(RESULT_CANCELED_LINKEDIN, data);
        finish();
    }
}
