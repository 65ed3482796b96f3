/*
 * Hosts the app's main screen: a pager of four or five preloaded fragments kept in step with a
 * bottom navigation bar, with red badges on the notification and chat icons. onCreate reads an
 * optional start page from the "vp_pos" extra, builds the tabs, badges and adapter, and starts
 * push registration. The token from that registration is then posted to the server by PostGcmId.
 * While the activity is in the foreground and the user is authenticated, onResume opens the
 * WebSocketClient and a connectivity receiver, and onPause tears both down again. Other code
 * updates the badges and the chat list through the public badge and reload methods, which post
 * their work to the UI thread.
 */
package com.jaldarix.sphere;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.sphere.adapters.TabsPagerAdapter;
import com.jaldarix.sphere.fragments.ChatFragment;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.DisableViewPager;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.WebSocketClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.IOException;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import retrofit.RetrofitError;

/**
 * Fields are public so fragments and other callers can reach the pager, adapter, badges and chat
 * fragment directly.
 */
public class MainActivity extends AppCompatActivity {

    // Actual context of activity
    public Context ctx = this;
    public Activity thisActivity = this;

    // ------
    // - QR Code Scanner -
    private static final int REQUEST_FINE_LOCATION = 0;
    private static final int REQUEST_CAMERA = 1;

    /**
     * Set to true whenever badgeNotif is called with null text, which happens when the
     * notifications tab is opened; this class never sets it back to false.
     */
    public Boolean hasAlreadyHideNewNotifIndicator = false;
    public Integer tabCurrentPos = 0;

    // vars for the viewpager, bottomnavigationbar...
    public final static int TAB_HOME_ID = 0;
    public final static int TAB_NOTIFS_ID = 1;
    public final static int TAB_CHAT_ID = 2;
    public final static int TAB_PROFILE_ID = 3;
    /**
     * Tab ids equal pager positions as used by the navigation listener; position 4 only exists
     * when GlobalVars.QR_CODE_ENABLED gives the adapter five pages.
     */
    public final static int TAB_SCAN_ID = 4;

    // creation of the tab adapter
    public TabsPagerAdapter adapter;
    // the viewpager & bottonnavigationbar views in the main_layout
    public DisableViewPager viewPager;
    BottomNavigationViewEx bottomNavigationView;


    /**
     * Badge on the notifications tab icon
     */
    public Badge badgeNotif;

    /**
     * Badge on the chat tab icon
     */
    public Badge badgeChat;

    // MenuItem variable used in the setOnPageChangeListener and setOnNavigationItemSelectedListener
    MenuItem prevMenuItem;

    /**
     * COEFF_BADGE_CHAT = show badge on chat at 0.32 with high of badge
     * COEFF_BADGE_NOTIF = show badge on notif at 0.34 with high of badge
     */
    public static final double COEFF_BADGE_CHAT = 0.32;
    /**
     * Both coefficients scale the per-tab width computed in onCreate into the badge's horizontal
     * offset: with a tab width of 90, the chat badge is offset 28.8 and the notification badge
     * 30.6.
     */
    public static final double COEFF_BADGE_NOTIF = 0.34;

    // Number of tabs (depends on whether the Code Scanner is enabled)
    private int VP_TABS_NUMBER = 4;

    /**
     * Use Google API for notifications push
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code that onActivityResult answers by restarting this activity with its own intent.
     */
    private static final int REQUEST_PERMISSION_SETTING = 1357;
    /**
     * Created lazily on the background thread inside registerGCM.
     */
    GoogleCloudMessaging gcm;
    /**
     * Filled by gcm.register; stays null if registration throws IOException, and PostGcmId is then
     * built with that null.
     */
    String regid;
    /**
     * Cleared only when the task is cancelled; after a normal run the reference stays.
     */
    PostGcmId mPostGcmIdTask;

    /**
     * Global Vars
     */
    public Integer setVpPosition;

    /**
     * Chat connexion variables
     */
    private WebSocketClient socket;
    /**
     * Assigned from outside this class; while it is null, forceReloadChatFragment does nothing.
     */
    public ChatFragment chatFragment = null;

    ProgressDialog progress;    //Used for all network accesses
    /**
     * Non-null only between addNetworkReceiver and removeNetworkReceiver.
     */
    private BroadcastReceiver receiver;
    /**
     * Lets the receiver ignore the broadcast that arrives right after registration, because the
     * connectivity broadcast is sticky and delivers the current state immediately. Reset in
     * onPause so each resume skips it again.
     */
    private Boolean receiverFirstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get extras (if provides)
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so the NullPointerException path
        // leaves setVpPosition null; if extras exist without the key, getInt gives 0.
        try {
            setVpPosition = extras.getInt("vp_pos");
        } catch (NullPointerException e) {
            setVpPosition = null;
        }

        // If we are not connected to network, lunch a new activity
        if (!Helper.isOnline(ctx)) {
            // The not-connected screen receives the home position here, so retrying reopens the
            // home page.
            Helper.launchNotConnectedScreen(thisActivity, TAB_HOME_ID);
            // finish only schedules the close; the setup below still runs during this call.
            finish();
        }

// ----------------------------------------------------
// -- Loading fragments (lists search & compute...) of the ViewPager (all fragments are preloaded)
// -----------------------------------------------------
        // Get the BottomNavigationViewEx in view to action managment
        bottomNavigationView = (BottomNavigationViewEx) findViewById(R.id.bottom_navigation);

        // If enabled, on active scan code un code on navbar (and adapt VP position)
        if(GlobalVars.QR_CODE_ENABLED) {
            // Five pages when scanning is enabled; otherwise the scan item is removed so the menu
            // has four items, matching the four adapter pages.
            VP_TABS_NUMBER = 5;
        } else {
            VP_TABS_NUMBER = 4;
            // On désactive le bouton pour scanner le QR Code
            bottomNavigationView.getMenu().removeItem(R.id.ivTabScan);
        }

        // TabBar item animation or not (disabled -> less uncomfortable)
        bottomNavigationView.enableAnimation(false);
        // off shiftTabs mode for striking style on tabs (disabled -> less uncomfortable)
        bottomNavigationView.enableItemShiftingMode(false);
        bottomNavigationView.enableShiftingMode(false);
        // Set label on tab (disabled -> more beautiful)
        bottomNavigationView.setTextVisibility(false);
        // Icon size tab bar
        bottomNavigationView.setIconSize(30,30);


        // Turns the screen width into dp and divides it by the menu item count to get one tab's
        // width. For example, a converted width of 360 with four items gives marginTabBadge 90.
        float widthMenu = Helper.dpFromPx(this, Helper.getSizeScreen(this).x);
        float marginTabBadge = widthMenu / bottomNavigationView.getMenu().size();
        // Badges are created only on Lollipop and later, so the fields stay null on older devices;
        // badgeChat and badgeNotif check the same version before touching them. The colour int
        // from ContextCompat is turned into a '#'-prefixed hex string and parsed back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
// **********
// Gestion badge sur l'icône du chat
            badgeChat = new QBadgeView(ctx)
                    .setBadgeGravity(Gravity.END | Gravity.TOP)
                    .setGravityOffset((float) (marginTabBadge * COEFF_BADGE_CHAT), 8, true)
                    .setBadgeBackgroundColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(ctx, R.color.sphere_red))))
                    .bindTarget(bottomNavigationView.getBottomNavigationItemView(TAB_CHAT_ID));
        }
        // Each badge binds to the item view at its tab's position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
// **********
// Gestion badge sur l'icône de notif
            badgeNotif = new QBadgeView(ctx)
                    .setBadgeGravity(Gravity.END | Gravity.TOP)
                    .setGravityOffset((float) (marginTabBadge * COEFF_BADGE_NOTIF), 8, true)
                    .setBadgeBackgroundColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(ctx, R.color.sphere_red))))
                    .bindTarget(bottomNavigationView.getBottomNavigationItemView(TAB_NOTIFS_ID));
        }

        bottomNavigationView.getIconAt(TAB_CHAT_ID).getHeight();

        // Register GCM Notifications
        registerGCM();

        // Loading ProgressDialog
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // Get the viewPager in view to action managment
        viewPager = (DisableViewPager) findViewById(R.id.pager);
        // Paging is turned off on the custom pager, so pages change here only through
        // setCurrentItem calls.
        viewPager.setPagingEnabled(false);
        // creation of the tabpager adapter (on affecte les positions, nb d'éléments...)
        // by create Tab, all fragments are preload (and launch inner process)
        adapter = new TabsPagerAdapter(getSupportFragmentManager(), VP_TABS_NUMBER);
        // set the adapter in the view
        viewPager.setAdapter(adapter);

        // Set position if defined in intent extra
        if (setVpPosition != null) {
            // Permet de naviguer sur la vp et la tb à la position défini en paramètre extra
            viewPager.setCurrentItem(setVpPosition);
            // The bar is set directly because the page-change listener is attached only below, so
            // this first setCurrentItem does not reach onPageSelected.
            bottomNavigationView.setCurrentItem(setVpPosition); // Select the correct tabbarItem
            // On reset la variable globale afin de ne pas réextecuter ce process lors de retours dans l'activité
            setVpPosition = null;
        }

// ----------------------------------------------------
// -- Set action on change Page
// -----------------------------------------------------
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {}

            public void onPageScrolled(int position, float arg1, int arg2) {}

            // Runs for every page change, including those made by the tab listener, and keeps the
            // checked menu item in step with the page.
            public void onPageSelected(int position) {

                // If we are not connected to network, lunch a new activity
                if (!Helper.isOnline(ctx)) {
                    // Passes the new position so the not-connected screen can return to it; unlike
                    // onCreate, this activity is not finished here.
                    Helper.launchNotConnectedScreen(thisActivity, position);
                }

                // Without an oauth2 token type, the user is sent to RegisterActivity with a flag
                // asking to come back here, and this activity closes.
                if(!checkRights())
                {
                    Intent registerIntent = new Intent(ctx, RegisterActivity.class);
                    registerIntent.putExtra("force_return_to_main_activity", true);
                    startActivity(registerIntent);
                    finish();
                }
                // Here we will very carefully synchronize transitions between fragments
                if (prevMenuItem != null) {
                    prevMenuItem.setChecked(false);
                } else {
                    bottomNavigationView.getMenu().getItem(TAB_HOME_ID).setChecked(false);
                }
                Log.d("page", "onPageSelected: " + position);
                // Relies on the menu index being equal to the page position.
                bottomNavigationView.getMenu().getItem(position).setChecked(true);
                prevMenuItem = bottomNavigationView.getMenu().getItem(position);

            }
        });

// ----------------------------------------------------
// -- Set action on click tab bar item
// -----------------------------------------------------
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                // Each menu id maps to a fixed page. Returning false tells BottomNavigationView
                // not to show the item as selected, which leaves the checked state to
                // onPageSelected.
                switch (item.getItemId()) {
                    case R.id.ivTabHome:
                        viewPager.setCurrentItem(TAB_HOME_ID);
                        return false;
                    // Opening notifications or chat also clears that tab's badge by passing null
                    // text.
                    case R.id.ivNewNotif:
                        viewPager.setCurrentItem(TAB_NOTIFS_ID); // Fragment Notifs
                        badgeNotif(null); // Supress red point on notif Fragment icon
                        break;
                    case R.id.ivNewMsg:
                        viewPager.setCurrentItem(TAB_CHAT_ID); // Fragment Chat
                        badgeChat(null); // Supress red point on chat Fragment icon
                        break;
                    case R.id.ivTabProfil:
                        viewPager.setCurrentItem(TAB_PROFILE_ID);
                        return false;
                    case R.id.ivTabScan:
                        viewPager.setCurrentItem(TAB_SCAN_ID);
                        return false;
                }

                return false;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Add network state receiver (user wake from/return to application)
        if (Helper.checkiFAuth(ctx) && AppDatasManager.getUserAppDatas(ctx) != null) {
            addNetworkReceiver();
            connectToWsServer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reset receriver check
        receiverFirstStart = true;
        // Remove network state receiver (user leave / quit application)
        if (Helper.checkiFAuth(ctx) && AppDatasManager.getUserAppDatas(ctx) != null) {
            removeNetworkReceiver();
            try {
                // socket is null when the receiver already dropped it after a network loss, so the
                // NullPointerException is caught and nothing else happens.
                socket.disconnect();
                socket = null;
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Finishing and relaunching with getIntent reruns onCreate with the same extras.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * On actionne la mise à jour du chat fragment
     * Let's update chat fragment ui...
     */
    public void forceReloadChatFragment() {
        if (chatFragment != null) {
            chatFragment.refreshAction(false); // On actionne la mise à jour du chat fragment
        }
    }

    /**
     * Add receiver for check network state
     */
    private void addNetworkReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The first broadcast after registering only clears the flag. Later ones reconnect
                // the socket and show a toast when online, or disconnect and drop the socket and
                // show a toast when offline, but only while the user is authenticated.
                if (!receiverFirstStart) {
                    if (Helper.checkiFAuth(context)) {
                        if (Helper.isOnline(context)) {
                            connectToWsServer();
                            Helper.messageToaster(context, ctx.getResources().getString(R.string.network_up_info));
                        } else {
                            if (socket != null) {
                                socket.disconnect();
                                socket = null;
                            }
                            Helper.messageToaster(context, ctx.getResources().getString(R.string.network_down_info));
                        }
                    }
                } else {
                    receiverFirstStart = false;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        // The action is given as its string value, which the system broadcasts whenever
        // connectivity changes.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);
    }

    /**
     * Remove receiver for check network state
     */
    private void removeNetworkReceiver() {
        // Clearing the field after unregistering keeps a second call from unregistering again,
        // which would throw IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Go back to the home fragment
     */
    public void gotoListHome() {
        viewPager.setCurrentItem(TAB_HOME_ID);
    }

    /**
     * Check if user have authorisations
     * Here is the design pattern for managing future authorization management
     */
    private Boolean checkRights() {

        Boolean allowed = false;

        // Only the token type "oauth2" grants access; any other type returns false, and
        // onPageSelected then sends the user to registration.
        if (ApiServiceProvider.getAccessTokenType(ctx).equals("oauth2")) {
            // Access v2
            allowed = true;
        }

        return allowed;
    }

    /***
     * Set/reset the badge text on chat item icon
     */
    public void badgeChat(final String text) {

        // Posts to the UI thread so background callers can set the badge; the tab listener passes
        // null to clear it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    badgeChat.setBadgeText(text);
                }
            }
        });

    }

    public void badgeNotif(final String text) {

        // A null text records that the notification indicator was hidden before the UI update
        // runs; non-null text leaves the flag unchanged.
        if(text == null)
            hasAlreadyHideNewNotifIndicator = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    badgeNotif.setBadgeText(text);
                }
            }
        });
    }

    /**
     * Update Chat Fragment Page
     */
    public void updateLvChatAdapter() {

        // Lets background callers refresh the chat list on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                forceReloadChatFragment();
            }
        });
    }

    /**
     * Start socket connection with node ws server
     */
    private void connectToWsServer() {

        // getInstance receives the activity context and updateContext passes it again; the
        // reference is kept so onPause and the receiver can disconnect it.
        socket = WebSocketClient.getInstance(ctx);
        socket.updateContext(ctx);
    }

    /***
     * Register the device to GCM services, then send the token to the server
     * To use this :
     * 1) Udpdate SENDER_ID from GC Console
     */
    @SuppressLint("StaticFieldLeak")
    private void registerGCM() {

        // Only if user is authenticated
        if (Helper.checkiFAuth(ctx)) {

            // gcm.register blocks on the network, so it runs in doInBackground. onPostExecute runs
            // on the UI thread afterwards and starts PostGcmId, so the token is posted only after
            // registration has finished.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(ctx);
                        }
                        // On an IOException regid keeps its previous value, which is null on the
                        // first run; then nothing is posted.
                        regid = gcm.register(SENDER_ID);
                    } catch (IOException ex) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // Register device token (send to server)
                    if (regid != null) {
                        mPostGcmIdTask = new PostGcmId(regid);
                        mPostGcmIdTask.execute((Void) null);
                    }
                }
            }.execute();
        }
    }

    /**
     * Represents the thread to send device push id on server
     */
    public class PostGcmId extends AsyncTask<Void, Void, Boolean> {

        /**
         * Token captured at construction; never null, as registerGCM posts no failed registration.
         */
        private final String mToken;

        PostGcmId(String token) {
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {

                // Sends the user access token, the provider name "gcm" and the device token as a
                // blocking call inside this background task, so a failure comes back as
                // RetrofitError.
                apiService.postPushDeviceAdd(ApiServiceProvider.getAccessTokenUser(ctx), "gcm", mToken);

                return true;

            } catch (RetrofitError e) {

                Log.e("App", "Register failed");
                Log.e("App", "/" + e.getMessage());

                return false;
            } catch (Exception e) {

                Log.e("App", "" + e.getMessage());

                return false;
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the activity's reference only on cancellation.
            mPostGcmIdTask = null;
        }
    }



}
