package com.jaldarix.sphere;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.sphere.vars.GlobalVars;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stub.server.SphereStubServer;

/** Starts the stand-in server once and points the app's base URL settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static SphereStubServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = new SphereStubServer(0, 0);
            server.start();
        }
        String base = "http://localhost:" + server.httpPort();
        GlobalVars.API_BASE_URL = base + "/api";
        GlobalVars.WS_BASE_URL = "ws://localhost:" + server.wsPort();
        GlobalVars.LINKEDIN_BASE_URL = base + "/linkedin";
        System.setProperty("linkedin.api.url", GlobalVars.LINKEDIN_BASE_URL);
        keepFacebookOffline();
    }

    /** The Facebook SDK's background work (app settings, Graph requests) would reach Facebook's servers. */
    static void keepFacebookOffline() {
        com.facebook.FacebookSdk.setExecutor(task -> { });
    }

    private org.robolectric.android.controller.ActivityController<MainActivity> mainController;

    /** Opens MainActivity; it is paused after the test, which closes its websocket. */
    MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    @org.junit.After
    public void pauseMain() {
        if (mainController != null) {
            mainController.pause();
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits for the activity to start another one, and gives that intent. */
    static Intent waitForStarted(Activity activity, Class<?> target) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(target.getName()))) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** Signs a new Facebook account in through the API, as ConnectTask does, and stores it. */
    static String signInNewUser() throws Exception {
        String token = http("POST", "/api/connect", "type=facebook&access_token=" + System.nanoTime(), null);
        com.jaldarix.models.v2.Connect connect = new com.google.gson.Gson().fromJson(token, com.jaldarix.models.v2.Connect.class);
        ApiServiceProvider.setAccessTokenUser(RuntimeEnvironment.getApplication(), connect.getToken(), false);
        com.jaldarix.tools.AppDatasManager.setAppDatas(RuntimeEnvironment.getApplication(), connect.getUser(), "user");
        return connect.getToken();
    }

    /** A plain HTTP call to the stand-in server; answers the body, or the Location of a redirect. */
    static String http(String method, String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.httpPort() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() == 302) {
            return c.getHeaderField("Location");
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
