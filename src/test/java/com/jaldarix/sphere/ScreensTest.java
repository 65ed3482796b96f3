/*
 * Robolectric tests of the smaller screens: the splash, the not-connected retry, the sphere entry
 * and search screens, the extra-info form, the notification list and the profile tab. Most tests
 * create users, profiles and label choices directly over http against the test server, launch a
 * screen with the intent the app would pass, and act on its views. They then check the next
 * started activity, the latest toast or dialog, or the server's state read back over http. Loads
 * that finish on other threads are awaited with waitFor, and pull plays the swipe-to-refresh
 * gesture.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ScreensTest extends AppTestBase {

    private static String sphereJson(int id, String token) throws Exception {
        // The answer depends on the token, so reading it again after joining shows the label that
        // user chose.
        return http("GET", "/api/spheres/" + id, null, token);
    }

    /**
     * NeedMoreUserInfosActivity and SphereEnterActivity use the same etJob and etSociety ids, so
     * one helper fills both forms.
     */
    private static void fill(android.app.Activity a, String job, String society) {
        ((EditText) a.findViewById(R.id.etJob)).setText(job);
        ((EditText) a.findViewById(R.id.etSociety)).setText(society);
    }

    @Test
    public void splashSendsSignedInUserToMain() throws Exception {
        signInNewUser();
        // setupActivity runs the splash through resume; with a token stored, the first activity it
        // starts must be MainActivity.
        Intent next = shadowOf(Robolectric.setupActivity(CustomViewActivity.class)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void notConnectedRetriesOnlyWhenOnline() {
        NotConnectedActivity activity = launch(NotConnectedActivity.class, new Intent().putExtra("vp_pos", 2));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved before it is cleared, so it can be restored for the second
        // click.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btTryAgain).performClick();
        // While offline, a retry only shows the always_not_connected toast and starts nothing.
        assertEquals(activity.getString(R.string.always_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.btTryAgain).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The vp_pos of 2 from the incoming intent is handed on to MainActivity unchanged.
        assertEquals(2, main.getIntExtra("vp_pos", -1));
    }

    @Test
    public void notConnectedWithoutExtrasOpensMainOnItsDefaultPage() {
        NotConnectedActivity activity = launch(NotConnectedActivity.class, new Intent());
        activity.findViewById(R.id.btTryAgain).performClick();
        // Without vp_pos in the incoming intent no extra is added, so MainActivity opens on its
        // default page.
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("vp_pos"));
    }

    @Test
    public void sphereScreensWithoutASphereCloseWithAnError() throws Exception {
        signInNewUser();
        for (Class<? extends android.app.Activity> screen : Arrays.asList(SphereEnterActivity.class, SwipeSearchActivity.class)) {
            // The toast record is reset on each turn, so a toast left by the previous screen
            // cannot make the check pass.
            ShadowToast.reset();
            // Launched without a "sphere" extra, each screen must finish at once and show
            // generic_error.
            assertTrue(launch(screen, new Intent()).isFinishing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void needMoreUserInfosValidatesThenSavesProfile() throws Exception {
        String token = signInNewUser();
        NeedMoreUserInfosActivity activity = Robolectric.setupActivity(NeedMoreUserInfosActivity.class);
        // Submitting with both fields empty sets the can_not_be_null error on each field.
        activity.findViewById(R.id.bDone).performClick();
        String required = activity.getString(R.string.can_not_be_null);
        assertEquals(required, ((EditText) activity.findViewById(R.id.etJob)).getError().toString());
        assertEquals(required, ((EditText) activity.findViewById(R.id.etSociety)).getError().toString());

        fill(activity, "Baker", "Bread Co");
        // Back, with the form filled, must save the profile and open MainActivity; the server's
        // /api/users/me then has to show the new company.
        activity.onBackPressed();
        waitForStarted(activity, MainActivity.class);
        assertTrue(http("GET", "/api/users/me", null, token).contains("\"jobSociety\":\"Bread Co\""));
    }

    @Test
    public void sphereEnterNeedsALabelThenJoinsAndSwipes() throws Exception {
        String token = signInNewUser();
        SphereEnterActivity activity = launch(SphereEnterActivity.class, new Intent().putExtra("sphere", sphereJson(1, token)));
        RadioGroup labels = activity.findViewById(R.id.rgLabels);
        // Sphere 1 on the server has three labels, and there is one radio button per label.
        assertEquals(3, labels.getChildCount());
        fill(activity, "Dev", "Acme");
        activity.findViewById(R.id.bSubmit).performClick();
        TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A job and company alone are not enough: without a label, submitting shows a
        // make_a_choice dialog and joins nothing.
        assertEquals(activity.getString(R.string.make_a_choice), message.getText().toString());

        // Clicking the second button chooses label id 2, which is checked both in the joined
        // sphere and on the server.
        labels.getChildAt(1).performClick();
        activity.findViewById(R.id.bSubmit).performClick();
        Intent swipe = waitForStarted(activity, SwipeCardActivity.class);
        assertTrue(swipe.getBooleanExtra("force_reload_home", false));
        Sphere joined = new Gson().fromJson(swipe.getStringExtra("sphere"), Sphere.class);
        assertEquals(Integer.valueOf(2), joined.getUserSphere().getLabelId());
        assertTrue(sphereJson(1, token).contains("\"labelId\":2"));
    }

    @Test
    public void swipeSearchLoadsMembersAndFilters() throws Exception {
        String token = signInNewUser();
        // Two members are set up in sphere 1: Zora Quill, a Potter with label 3, and Ada Byte, a
        // Coder with label 1.
        http("POST", "/api/users/me", "firstname=Zora&lastname=Quill&job=Potter&job_society=Clay", token);
        http("POST", "/api/spheres/1/label", "label_id=3", token);
        // signInNewUser replaces the stored user and token, so the screens below run as Ada.
        String other = signInNewUser();
        http("POST", "/api/users/me", "firstname=Ada&lastname=Byte&job=Coder&job_society=Bits", other);
        http("POST", "/api/spheres/1/label", "label_id=1", other);

        // The swipe screen's search opens the search with its sphere.
        SwipeCardActivity card = launch(SwipeCardActivity.class, new Intent().putExtra("sphere", sphereJson(1, other)));
        card.findViewById(R.id.ivSearch).performClick();
        Intent search = shadowOf(card).getNextStartedActivity();
        SwipeSearchActivity activity = launch(SwipeSearchActivity.class, search);
        ListView list = activity.findViewById(R.id.lvSearch);
        waitFor(() -> list.getAdapter() != null);
        int all = list.getAdapter().getCount();
        // Both members are in the sphere, so at least two rows must load.
        assertTrue(all >= 2);

        ((EditText) activity.findViewById(R.id.etSearch)).setText("potter");
        // The filter works on the loaded list; lowercase "potter" still matches the job "Potter",
        // leaving one row.
        waitFor(() -> list.getAdapter().getCount() < all);
        assertEquals(1, list.getAdapter().getCount());
        // The row is rendered through the adapter's getView, with the full name in text1 as
        // "firstname lastname".
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("Zora Quill", row.getText().toString());
    }

    @Test
    public void notificationsKeepChatAsksAndAnnouncementsAndShowBadge() throws Exception {
        String token = signInNewUser();
        int me = AppDatasManager.getUserAppDatas(RuntimeEnvironment.getApplication()).getId();
        String other = http("POST", "/api/connect", "type=facebook&access_token=n" + System.nanoTime(), null);
        String otherToken = com.google.gson.JsonParser.parseString(other).getAsJsonObject().get("token").getAsString();

        MainActivity main = startMain();
        ListView lvNotifs = main.findViewById(R.id.lvNotifs);
        waitFor(() -> lvNotifs.getAdapter() != null);
        // Only the WELCOME notification exists: filtered out, so the empty state shows.
        assertEquals(0, lvNotifs.getAdapter().getCount());
        // No badge text is set while no notification is shown.
        assertNull(main.badgeNotif.getBadgeText());

        // The other user's chat ask creates a notification on the server, which shows only after
        // the list is refreshed.
        http("POST", "/api/chat/ask/" + me, "", otherToken);
        main.bottomNavigationView.setSelectedItemId(R.id.ivNewNotif);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_lv);
        pull(swipe);
        waitFor(() -> lvNotifs.getAdapter().getCount() == 1);
        assertTrue(((com.jaldarix.models.v2.Notification) lvNotifs.getAdapter().getItem(0)).getMessage().contains("wants to chat"));
        // After the refresh finds the ask, the notification badge gets empty text, and the spinner
        // must then stop.
        waitFor(() -> "".equals(main.badgeNotif.getBadgeText()));
        waitFor(() -> !swipe.isRefreshing());
    }

    /** The user's pull on the list calls the layout's refresh listener. */
    private static void pull(SwipeRefreshLayout swipe) {
        // Showing the spinner first matches a real pull; the listener is read from the layout's
        // private mListener field and called directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void notificationsRefreshRecoversAFailedFirstLoadAndStopsOffline() throws Exception {
        signInNewUser();
        String api = GlobalVars.API_BASE_URL;
        // Nothing listens on port 1, so the first notification load fails, and the test waits for
        // llContentNotif to become visible.
        GlobalVars.API_BASE_URL = "http://localhost:1/api"; // nothing answers
        MainActivity main = startMain();
        waitFor(() -> main.findViewById(R.id.llContentNotif).getVisibility() == android.view.View.VISIBLE);
        // The real URL is restored before the pull, so a later refresh must recover and fill the
        // list after the failed first load.
        GlobalVars.API_BASE_URL = api;
        ListView lvNotifs = main.findViewById(R.id.lvNotifs);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_lv);
        pull(swipe);
        waitFor(() -> lvNotifs.getAdapter() != null);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(swipe);
        // When the pull happens offline, the spinner is stopped at once, checked without waiting,
        // and NotConnectedActivity opens.
        assertFalse(swipe.isRefreshing());
        waitForStarted(main, NotConnectedActivity.class);
    }

    @Test
    public void profileShowsUserAndOpensEditAndSettings() throws Exception {
        String token = signInNewUser();
        // The profile is written on the server before MainActivity opens, so the profile tab loads
        // these values.
        http("POST", "/api/users/me", "firstname=Ana&lastname=Lee&job=Chef&job_society=Bistro&resume=Cooks", token);
        MainActivity main = startMain();
        main.bottomNavigationView.setSelectedItemId(R.id.ivTabProfil);
        TextView name = main.findViewById(R.id.tvFullname);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Ana Lee", name.getText().toString());
        assertEquals("Bistro", ((TextView) main.findViewById(R.id.tvSociety)).getText().toString());
        // Loading the profile tab also updates the stored user, so the job "Chef" is read back
        // from preferences.
        assertEquals("Chef", AppDatasManager.getUserAppDatas(main).getUserInfos().getJob());

        main.findViewById(R.id.ivEdit).performClick();
        Intent edit = waitForStarted(main, ProfileEditActivity.class);
        // The edit screen is launched with the intent MainActivity built, and its job field must
        // show the current job.
        ProfileEditActivity editor = launch(ProfileEditActivity.class, edit);
        assertEquals("Chef", ((EditText) editor.findViewById(R.id.etJob)).getText().toString());
        main.findViewById(R.id.ivSettings).performClick();
        waitForStarted(main, SettingsActivity.class);
    }
}
