/*
 * Checks the launch path under Robolectric: the splash screen shows its powered-by view, then
 * starts CustomViewActivity, which in turn starts RegisterActivity.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SplashScreenActivityTest extends AppTestBase {

    @Test
    public void splashOpensRegisterWhenNoUserIsSignedIn() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rlPoweredBySphere).getVisibility());
        // Moving the main looper's clock forward three seconds runs work the splash posted with a
        // delay, so the started intent is read only after that work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent custom = shadowOf(splash).getNextStartedActivity();
        assertEquals(CustomViewActivity.class.getName(), custom.getComponent().getClassName());
        CustomViewActivity router = Robolectric.buildActivity(CustomViewActivity.class, custom).setup().get();
        Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // This only checks that RegisterActivity starts from the forwarded intent without
        // throwing; nothing on it is asserted.
        Robolectric.buildActivity(RegisterActivity.class, next).setup();
    }
}
