/*
 * Small shared helpers of the screens: sign-in and network state, unit conversions, toasts and
 * the loading dialog.
 */
package com.jaldarix.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.sphere.NotConnectedActivity;
import com.jaldarix.sphere.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Helper {

    /**
     * A user enters a sphere's swipe directly once the profile has a job and a company and, for a
     * sphere with labels, a label has been chosen.
     */
    public static Boolean checkEnterInSphereInfos(User user, Sphere sphere) {
        // Both user and its getUserInfos() must be non-null, or this line throws a
        // NullPointerException.
        UserInfos infos = user.getUserInfos();
        // A profile with job "Dev" and company "Acme" in a sphere with three labels still gives
        // false until getUserSphere() is set; with an empty label list the sphere test passes at
        // once.
        return infos.getJob() != null && infos.getJobSociety() != null
                && (sphere.getSphereLabels().isEmpty() || sphere.getUserSphere() != null);
    }

    public static Boolean checkiFAuth(Context ctx) {
        // Signed in only means a stored access token exists; the token is not checked against the
        // server here.
        return ApiServiceProvider.getAccessTokenUser(ctx) != null;
    }

    /**
     * "2015-3-01" to seconds since the epoch (UTC); null when the text is no such date.
     */
    public static Long convertDateStringToTS(String date) {
        // With "yyyy-M-dd" in UTC, "2015-3-01" parses to midnight of 1 March 2015, and
        // 1425168000000 ms divided by 1000 gives 1425168000 seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }

    public static float dpFromPx(Context ctx, float px) {
        // density is pixels per dp, so 3 px at density 1.5 gives 2 dp; pxFromDp multiplies by the
        // same factor.
        return px / ctx.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(Context ctx, float dp) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static Point getSizeScreen(Activity activity) {
        Point size = new Point();
        // getSize fills the Point with the display width and height in pixels.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static Boolean isAppInstalled(Context ctx, String packageName) {
        try {
            // Asking PackageManager for the package's info is the presence test;
            // NameNotFoundException is the not-installed answer.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline, as does a network that exists but is
        // not connected.
        return info != null && info.isConnected();
    }

    /**
     * Checked right before a form is sent.
     */
    public static Boolean isOnlineTest(Context ctx) {
        // Gives the same answer as isOnline.
        return isOnline(ctx);
    }

    public static void launchNotConnectedScreen(Activity activity, int vpPosition) {
        Intent intent = new Intent(activity, NotConnectedActivity.class);
        // "vp_pos" carries the pager page that NotConnectedActivity hands on to MainActivity after
        // a successful retry.
        intent.putExtra("vp_pos", vpPosition);
        activity.startActivity(intent);
    }

    public static void messageToaster(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    public static void startLoadingDialog(Context ctx, ProgressDialog progress) {
        progress.setMessage(ctx.getString(R.string.loading));
        // Not cancelable, so the back key cannot dismiss it; each start needs a matching
        // stopLoadingDialog call.
        progress.setCancelable(false);
        progress.show();
    }

    public static void stopLoadingDialog(Context ctx, ProgressDialog progress) {
        progress.dismiss();
    }
}
