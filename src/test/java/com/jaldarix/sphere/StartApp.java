/*
 * Walks the app screen by screen under Robolectric against an in-process SphereStubServer, with
 * Facebook kept offline. Each pass prints the current activity's name and the visible text in its
 * view tree, lets three seconds of main-looper time pass, then builds whichever activity the
 * current one started from that intent. The walk ends at the first screen that starts nothing, and
 * only then is the server stopped.
 */
package com.jaldarix.sphere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.sphere.vars.GlobalVars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.server.SphereStubServer;

/**
 * Starts the app as a user does (README): the stand-in server on its port settings, then
 * SplashScreenActivity, following each activity it starts and printing what each screen shows.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Ports come from the stub.http.port and stub.ws.port system properties, and are 8089 and
        // 8090 when those are unset.
        SphereStubServer server = new SphereStubServer(Integer.getInteger("stub.http.port", 8089),
                Integer.getInteger("stub.ws.port", 8090));
        server.start();
        AppTestBase.keepFacebookOffline();
        System.out.println("API " + GlobalVars.API_BASE_URL + ", websocket " + GlobalVars.WS_BASE_URL);
        Activity screen = Robolectric.setupActivity(SplashScreenActivity.class);
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The started component's class name is loaded with Class.forName and checked with
            // asSubclass, then built with the same intent so its extras reach the new screen.
            screen = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped with all its children, so text inside hidden
        // containers is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
