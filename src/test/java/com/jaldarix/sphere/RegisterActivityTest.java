/*
 * Robolectric tests of RegisterActivity's sign-in routes: Facebook, LinkedIn through the in-app
 * web page, LinkedIn through the installed LinkedIn app, a LinkedIn profile without email, and
 * where the back key leads. Each test launches the activity with sphere extras, clicks a connect
 * button, then plays the external login by handing a result to the pending startActivityForResult
 * through receiveResult. LinkedIn members come from the test server's /linkedin form and token
 * endpoints via linkedinSignIn and linkedinToken, so the app's own call to /api/connect runs
 * against the server. Assertions check the next started screen and the token and user the app
 * stored.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.tools.AppDatasManager;
import com.linkedin.platform.LISessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class RegisterActivityTest extends AppTestBase {

    private static RegisterActivity register(Intent extras) {
        // putExtras with an empty Bundle gives the intent an extras bundle even when no extra was
        // set, as a bare new Intent() has none.
        return launch(RegisterActivity.class, extras.putExtras(new android.os.Bundle()));
    }

    /** Signs in on the LinkedIn stand-in's form as a member would; gives the redirect it answers. */
    private static String linkedinSignIn(String redirect, String email, String firstName) throws Exception {
        // allow=1 grants consent; since http() does not follow redirects, the answer is the
        // redirect's Location, which carries the authorization code.
        return http("POST", "/linkedin/oauth/v2/authorization", "redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")
                + "&email=" + email + "&first_name=" + firstName + "&last_name=Doe&headline=Engineer&company=Acme&allow=1", null);
    }

    /** The LinkedIn access token of a member signed in on the stand-in, as the LinkedIn app gets it. */
    private static String linkedinToken(String email, String firstName) throws Exception {
        // The code is read from the redirect's query and exchanged at the accessToken endpoint for
        // the token, as the LinkedIn app would do.
        String code = android.net.Uri.parse(linkedinSignIn("li-app://auth", email, firstName)).getQueryParameter("code");
        String json = http("POST", "/linkedin/oauth/v2/accessToken", "code=" + code, null);
        return com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("access_token").getAsString();
    }

    @Test
    public void facebookLoginOfNewAccountAsksForMoreInfos() throws Exception {
        RegisterActivity activity = register(new Intent());
        activity.findViewById(R.id.btnFacebookConnectSecond).performClick();
        // The pending Facebook login intent is kept so that a result can be routed back to it.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());

        // Facebook answers the login with a token, as its activity does.
        Constructor<?> request = Class.forName("com.facebook.login.LoginClient$Request").getDeclaredConstructor(
                LoginBehavior.class, java.util.Set.class, DefaultAudience.class, String.class, String.class, String.class);
        // The SDK's LoginClient.Request is built through its non-public constructor with
        // setAccessible, using the app's own facebook_app_id.
        request.setAccessible(true);
        Object req = request.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, new HashSet<>(Collections.singleton("email")),
                DefaultAudience.FRIENDS, "rerequest", activity.getString(R.string.facebook_app_id), "auth");
        // The token expires one hour (3600000 ms) after now, so it is still valid when the app
        // sends it to /api/connect.
        AccessToken token = new AccessToken("fb-" + System.nanoTime(), activity.getString(R.string.facebook_app_id), "42",
                Collections.singleton("email"), null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", req.getClass(), AccessToken.class);
        result.setAccessible(true);
        // The token result is parceled into the data intent under the key the SDK reads, as
        // FacebookActivity would return it.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) result.invoke(null, req, token));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);

        // A new Facebook account has no job or company, so the app must ask for them; the stored
        // token type must be "oauth2" and a user must be saved.
        waitForStarted(activity, NeedMoreUserInfosActivity.class);
        assertEquals("oauth2", ApiServiceProvider.getAccessTokenType(activity));
        assertNotNull(AppDatasManager.getUserAppDatas(activity));
    }

    @Test
    public void linkedinWebSignInOfKnownMemberOpensTheSphereDetails() throws Exception {
        // Connecting this member once beforehand makes the account already known to the server
        // when the app signs in.
        http("POST", "/api/connect", "type=linkedin&access_token=" + linkedinToken("web@example.com", "Webby"), null);
        RegisterActivity activity = register(new Intent().putExtra("sphere_id", 2).putExtra("sphere_type", "public"));
        activity.findViewById(R.id.btnLinkedinConnectFirst).performClick();
        ShadowActivity.IntentForResult web = shadowOf(activity).getNextStartedActivityForResult();
        // 123 is the request code the test expects for the LinkedIn web screen.
        assertEquals(123, web.requestCode);

        LinkedinConnectWebActivity webActivity = launch(LinkedinConnectWebActivity.class, web.intent);
        // The WebView is found as the first child of the content frame.
        WebView webView = (WebView) ((android.view.ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The redirect_uri is read from the authorization URL the WebView loaded, so the sign-in
        // comes back to the address the web screen watches.
        String redirect = android.net.Uri.parse(page).getQueryParameter("redirect_uri");
        String back = linkedinSignIn(redirect, "web@example.com", "Webby");
        // Handing the redirect to the WebView client acts like the page navigating; the web screen
        // must then finish with result code 111.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, back);
        waitFor(webActivity::isFinishing);
        assertEquals(111, shadowOf(webActivity).getResultCode());

        // The web screen's result intent is passed back to RegisterActivity under the same request
        // intent.
        shadowOf(activity).receiveResult(web.intent, 111, shadowOf(webActivity).getResultIntent());
        Intent details = waitForStarted(activity, SphereDetailsActivity.class);
        // For a public sphere the sphere_id extra survives the sign-in and reaches
        // SphereDetailsActivity.
        assertEquals(2, details.getIntExtra("sphere_id", 0));
        // The first name entered on the LinkedIn form ends up in the stored user.
        assertEquals("Webby", AppDatasManager.getUserAppDatas(activity).getUserInfos().getFirstname());
    }

    @Test
    public void linkedinProfileWithoutEmailIsRefused() {
        RegisterActivity activity = register(new Intent());
        activity.findViewById(R.id.btnLinkedinConnectFirst).performClick();
        ShadowActivity.IntentForResult web = shadowOf(activity).getNextStartedActivityForResult();
        // A result carrying linkedin_infos with an empty emailAddress is given directly, without
        // the web screen; the app must show the email error and store no token.
        shadowOf(activity).receiveResult(web.intent, 111, new Intent().putExtra("linkedin_infos", "{\"id\":\"x\",\"emailAddress\":\"\"}"));
        assertEquals(activity.getString(R.string.linkedin_email_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ApiServiceProvider.getAccessTokenUser(activity));
    }

    @Test
    public void linkedinAppSignInRegistersAndEntersTheSphere() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.linkedin.android";
        // With a package named com.linkedin.android installed, the login intent must target that
        // app instead of the web screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        RegisterActivity activity = register(new Intent().putExtra("sphere_id", 1)
                .putExtra("sphere_type", "event_pro").putExtra("can_enter", true));
        activity.findViewById(R.id.btnLinkedinConnectFirst).performClick();
        ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.linkedin.android", auth.intent.getPackage());

        // The LinkedIn app signs the member in and hands back its access token.
        String token = linkedinToken("app@example.com", "Appy");
        // The LinkedIn app's answer is emulated with RESULT_OK and the access token in the "token"
        // extra.
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra("token", token));

        Intent enter = waitForStarted(activity, SphereEnterActivity.class);
        // SphereEnterActivity receives the sphere as JSON in the "sphere" extra, and its id must
        // match the sphere_id extra of 1.
        assertEquals(Integer.valueOf(1), new com.google.gson.Gson().fromJson(enter.getStringExtra("sphere"), com.jaldarix.models.v2.Sphere.class).getId());
        // The company "Acme" from the LinkedIn form ends up as the stored user's jobSociety.
        assertEquals("Acme", AppDatasManager.getUserAppDatas(activity).getUserInfos().getJobSociety());
    }

    @Test
    public void manageReturnFollowsTheSphereExtras() throws Exception {
        // A stored user and token are needed before the back key is pressed on a forced register.
        signInNewUser();
        // Without sphere extras, leaving a forced register returns to MainActivity.
        RegisterActivity plain = register(new Intent().putExtra("force_return_to_main_activity", true));
        plain.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());

        RegisterActivity detailsReturn = register(new Intent().putExtra("sphere_id", 2).putExtra("sphere_type", "public")
                .putExtra("can_enter", false).putExtra("force_return_to_main_activity", true));
        // With can_enter false, the back key still returns to MainActivity although sphere extras
        // are present.
        detailsReturn.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(detailsReturn).getNextStartedActivity().getComponent().getClassName());

        // Forced return with can_enter loads the sphere: a user without job enters through the form.
        RegisterActivity swipe = register(new Intent().putExtra("sphere_id", 2).putExtra("can_enter", true)
                .putExtra("force_return_to_main_activity", true));
        swipe.onBackPressed();
        // waitForStarted polls because the sphere is loaded over the network before the screen
        // opens.
        waitForStarted(swipe, SphereEnterActivity.class);
    }
}
