/*
 * Signs a user in through LinkedIn or Facebook and then sends them to the next screen. A LinkedIn
 * tap takes one of two paths. If the LinkedIn app is installed, it authenticates through the app,
 * fetches the profile and posts it with LinkedinRegisterTask. Otherwise it opens a web sign-in
 * screen whose result comes back through onActivityResult and is posted as a token with
 * ConnectTask, which Facebook login also uses. On success both tasks store the returned token and
 * user, then call manageReturn. manageReturn uses the extras read in onCreate to open a sphere
 * screen, the swipe flow through GetSphereMembersTask, or MainActivity, and finishes this screen.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Connect;
import com.jaldarix.models.v2.LiPositions;
import com.jaldarix.models.v2.LiValue;
import com.jaldarix.models.v2.Linkedin;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.models.v2.UserPositionAPI;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Both fields point at this activity, so inner classes and anonymous callbacks can reach it
     * without RegisterActivity.this.
     */
    Context ctx = this;
    Activity thisActivity = this;
    /**
     * Stays null until the Facebook login button is clicked, because the click handler is where it
     * is created; onActivityResult forwards Facebook results to it.
     */
    CallbackManager callbackManager = null;

    /**
     * One dialog shared by every login and network callback; callbacks check isShowing before
     * stopping it.
     */
    ProgressDialog progress;

    LinkedinRegisterTask mLinkedinRegisterTask;

    //Linkedin
    String mEmail = null;
    /**
     * Profile fields filled by sendLinkedinDatasFromApp and then handed to LinkedinRegisterTask.
     */
    String mId = null;
    String mAccessToken = null;
    String mFirstname = null;
    String mLastname = null;
    String mProfilUrl = null;
    String mJobSociety = null;
    String mJob = null;
    String mProfilPicture = null;
    String mSummary = null;
    /**
     * Holds the JSON array built by getJsonPositions, not the raw LinkedIn positions object.
     */
    String mPositions = null;

    //Sphere if exist
    Integer sphereId = null;
    /**
     * Read from the launch extras; together with canEnterSwipe and forceReturnToMainActivity these
     * decide where manageReturn sends the user.
     */
    String sphereType = null;
    Boolean forceReturnToMainActivity = false;
    Boolean canEnterSwipe = false;

    /**
     * Sent to postConnect as the provider type, and compared in ConnectTask's failure callback to
     * pick the error message.
     */
    private final static String TOKEN_TYPE_LINKEDIN = "linkedin";
    private final static String TOKEN_TYPE_FACEBOOK = "facebook";

    TextView tvCGU;

    LinearLayout llLinkedinFocus;
    LinearLayout llFacebookFocus;
    Button btnLinkedinConnectFirst;
    Button btnFacebookConnectSecond;
    Button btnFacebookConnectFirst;
    Button btnLinkedinConnectSecond;

    private ConnectTask mConnectTask;

    private GetSphereMembersTask mGetSphereMembersTask;

    /**
     * Request code used to start LinkedinConnectWebActivity; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WEB_AUTH_LINKEDIN = 123;

    /**
     * Result codes that LinkedinConnectWebActivity returns: success carries a linkedin_infos extra
     * and cancel carries an error extra.
     */
    private static final int RESULT_CODE_WEB_AUTH_LINKEDIN_OK = 111;
    /**
     * Compared against requestCode in onActivityResult to decide whether the result goes to the
     * Facebook callback manager.
     */
    private static final int REQUEST_CODE_FACEBOOK_LOGIN = 64206;
    private static final int RESULT_CODE_WEB_AUTH_LINKEDIN_CANCELED = 222;

    VideoView videoConnect;
    private MediaController mediaControls;

    Toolbar tbRegister;

    /**
     * Facebook SDK login button; the two Facebook buttons in the layout trigger it through
     * performClick.
     */
    LoginButton fbConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because the layout contains a Facebook LoginButton, which
        // needs the SDK initialized.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_register);

        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }

        Bundle params = getIntent().getExtras();
        // sphere_type defaults to null, and can_enter to false, when the extras lack them.
        sphereType = params.getString("sphere_type", null);

        canEnterSwipe = params.getBoolean("can_enter", false);

        try {
            // Bundle.getInt returns 0 for a missing key, so a launch without sphere_id leaves
            // sphereId at 0 rather than null.
            sphereId = params.getInt("sphere_id");
        } catch (NullPointerException e){
            sphereId = null;
        }

        try {
            // Bundle.getBoolean returns false for a missing key.
            forceReturnToMainActivity = params.getBoolean("force_return_to_main_activity");
        } catch (NullPointerException e){
            forceReturnToMainActivity = false;
        }

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        tvCGU = (TextView)findViewById(R.id.tvCGU);
        llLinkedinFocus = (LinearLayout)findViewById(R.id.llLinkedinFocus);
        llFacebookFocus = (LinearLayout)findViewById(R.id.llFacebookFocus);
        btnLinkedinConnectFirst = (Button)findViewById(R.id.btnLinkedinConnectFirst);
        btnFacebookConnectSecond = (Button)findViewById(R.id.btnFacebookConnectSecond);
        btnFacebookConnectFirst = (Button)findViewById(R.id.btnFacebookConnectFirst);
        btnLinkedinConnectSecond = (Button)findViewById(R.id.btnLinkedinConnectSecond);
        videoConnect = (VideoView)findViewById(R.id.videoConnect);

        tbRegister = (Toolbar)findViewById(R.id.tbRegister);
        fbConnect = (LoginButton) findViewById(R.id.fbConnect);

        //////////////ACTION BAR//////////////
        setSupportActionBar(tbRegister);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // A global flag swaps which button group is visible, hiding the LinkedIn-first layout and
        // showing the Facebook-first one.
        if (GlobalVars.REGISTER_FOCUS_FACEBOOK_CONNECT) {
            llLinkedinFocus.setVisibility(View.GONE);
            llFacebookFocus.setVisibility(View.VISIBLE);
        }

        // Any exception while attaching the bundled video is swallowed, leaving the view without a
        // source; the media controller is hidden so no playback controls appear.
        try {
            mediaControls.setVisibility(View.GONE);
            videoConnect.setMediaController(mediaControls);
            videoConnect.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.connect));
        } catch (Exception e) {
        }
        // Playback starts only once the player is prepared, and looping keeps the background video
        // repeating.
        videoConnect.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoConnect.start();
                mp.setLooping(true);
            }
        });

        CharSequence text = getText(R.string.accept_cgu);
        tvCGU.setText(text);
        // Makes the links inside the accept_cgu text clickable.
        tvCGU.setMovementMethod(LinkMovementMethod.getInstance());

        fbConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a fresh CallbackManager and registers the callback again, so
                // onActivityResult hands the login result to the latest manager.
                callbackManager = CallbackManager.Factory.create();
                fbConnect.setReadPermissions("public_profile, email");
                fbConnect.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // On success the dialog is shown and the Facebook access token is
                        // exchanged with the backend through ConnectTask.
                        Helper.startLoadingDialog(ctx, progress);
                        String token = loginResult.getAccessToken().getToken();
                        mConnectTask = new ConnectTask(TOKEN_TYPE_FACEBOOK, token);
                        mConnectTask.execute((Void) null);
                    }

                    @Override
                    public void onCancel() {
                        Helper.stopLoadingDialog(ctx, progress);
                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.cancel));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Helper.stopLoadingDialog(ctx, progress);
                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                    }
                });
            }
        });

        btnLinkedinConnectFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkedinConnectAction();
            }
        });

        btnLinkedinConnectSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkedinConnectAction();
            }
        });

        btnFacebookConnectSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookConnectAction();
            }
        });

        btnFacebookConnectFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookConnectAction();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button behaves like the back button
        int id = item.getItemId();

        // Up goes through onBackPressed, so the forced return to the main flow applies to it as
        // well.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When the launch asked for a forced return, leaving runs manageReturn instead of simply
        // popping this screen.
        if (forceReturnToMainActivity){
            manageReturn();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 64206 is forwarded to the Facebook callback manager.
        if (requestCode == REQUEST_CODE_FACEBOOK_LOGIN){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_CODE_WEB_AUTH_LINKEDIN) {
            if (resultCode == RESULT_CODE_WEB_AUTH_LINKEDIN_OK) {
                // The web sign-in screen returns the profile as JSON; it is parsed into a Linkedin
                // object and exchanged through sendLinkedinDatasFromWeb.
                String linkedinInfos = data.getStringExtra("linkedin_infos");
                Gson gson = new Gson();
                Type type = new TypeToken<Linkedin>() {
                }.getType();
                sendLinkedinDatasFromWeb(gson.fromJson(linkedinInfos, type));
            }
            if (resultCode == RESULT_CODE_WEB_AUTH_LINKEDIN_CANCELED) {
                String error = data.getStringExtra("error");
                Helper.messageToaster(ctx, error);
            }
        } else {
            // Every other request code goes to the LinkedIn SDK session manager, which completes
            // the app-based sign-in started in linkedinConnectAction and then fires its
            // AuthListener.
            LISessionManager.getInstance(ctx).onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void manageUserInfosNeeded(Connect connect){
        UserInfos userInfos = connect.getUser().getUserInfos();
        if (!connect.getRegister()){
            manageReturn();
        } else {
            if (userInfos.getJob() != null && userInfos.getJobSociety() != null && userInfos.getResume() != null){
                manageReturn();
            } else {
                Intent i = new Intent(ctx, NeedMoreUserInfosActivity.class);
                startActivity(i);
                finish();
            }
        }

    }

    /**
     * Picks the next screen and always finishes this one. With sphereId 5, a sphereType and no
     * forced return, canEnterSwipe true starts GetSphereMembersTask and false opens
     * SphereDetailsActivity flagged come_back_from_register. With a forced return and
     * canEnterSwipe, the members task starts; every other case opens MainActivity.
     */
    private void manageReturn() {
        if (sphereId != null && sphereType != null && forceReturnToMainActivity != true) {
            if (canEnterSwipe){
                mGetSphereMembersTask = new GetSphereMembersTask(sphereId, AppDatasManager.getGlobalLatitude(thisActivity), AppDatasManager.getGlobalLongitude(thisActivity));
                mGetSphereMembersTask.execute((Void) null);

            }
            if (!canEnterSwipe) {
                Intent i = new Intent(ctx, SphereDetailsActivity.class);
                i.putExtra("sphere_id", sphereId);
                i.putExtra("sphere_type", sphereType);
                i.putExtra("come_back_from_register", true);
                startActivity(i);
            }
        } else {
            if (canEnterSwipe && forceReturnToMainActivity){
                mGetSphereMembersTask = new GetSphereMembersTask(sphereId, AppDatasManager.getGlobalLatitude(thisActivity), AppDatasManager.getGlobalLongitude(thisActivity));
                mGetSphereMembersTask.execute((Void) null);
            } else {
                Intent i = new Intent(ctx, MainActivity.class);
                startActivity(i);
            }

        }
        // Runs even when only the members task was started; that task's callback later starts the
        // next screen from this activity.
        finish();
    }

    /**
     * Offline shows a toast. With the LinkedIn app installed, it authenticates through the SDK
     * and, on success, requests the profile. Without the app, it opens the web sign-in screen for
     * a result.
     */
    public void linkedinConnectAction() {
        if (Helper.isOnline(ctx)) {
            if (Helper.isAppInstalled(ctx, "com.linkedin.android")) {
                LISessionManager.getInstance(ctx).init(thisActivity, buildScope(), new AuthListener() {
                    @Override
                    public void onAuthSuccess() {
                        requestLinkedin();
                    }

                    @Override
                    public void onAuthError(LIAuthError liAuthError) {
                        Helper.messageToaster(ctx, ctx.getString(R.string.linkedin_connect_error));
                    }
                }, true);
            } else {
                Intent i = new Intent(thisActivity, LinkedinConnectWebActivity.class);
                startActivityForResult(i, REQUEST_CODE_WEB_AUTH_LINKEDIN);
            }
        } else {
            Helper.messageToaster(ctx, ctx.getString(R.string.no_network));
        }
    }

    /**
     * Requests the profile fields as JSON from the LinkedIn API through the SDK, parses them into
     * a Linkedin object and passes it to sendLinkedinDatasFromApp.
     */
    private void requestLinkedin() {
        String url = "https://api.linkedin.com/v1/people/~:(id,picture-urls::(original),picture-url,headline,summary,first-name,last-name,formatted-name,email-address,public-profile-url,positions)?format=json";

        APIHelper apiHelper = APIHelper.getInstance(ctx);

        apiHelper.getRequest(ctx, url, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                Gson gson = new Gson();
                Type type = new TypeToken<Linkedin>() {
                }.getType();
                Linkedin linkedin = gson.fromJson(apiResponse.getResponseDataAsString(), type);
                sendLinkedinDatasFromApp(linkedin);
            }

            @Override
            public void onApiError(LIApiError liApiError) {
                // Error making GET request
                Helper.messageToaster(ctx, ctx.getString(R.string.linkedin_connect_error));
            }
        });
    }

    /**
     * Asks for the basic-profile and email-address permissions, which cover the profile fields
     * requested in requestLinkedin.
     */
    private static Scope buildScope() {
        return Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
    }

    /**
     * Copies the profile into the activity fields, then starts LinkedinRegisterTask. The optional
     * parts sit in their own try blocks, so a missing headline, positions list or picture leaves
     * only that field null and does not stop registration.
     */
    private void sendLinkedinDatasFromApp(Linkedin linkedin) {
        mEmail = linkedin.getEmailAddress();
        mId = linkedin.getId();
        mFirstname = linkedin.getFirstName();
        mLastname = linkedin.getLastName();
        mSummary = linkedin.getSummary();
        // The access token comes from the current LinkedIn SDK session, which exists because this
        // method runs only after onAuthSuccess.
        mAccessToken = LISessionManager.getInstance(ctx).getSession().getAccessToken().getValue();
        try {
            mJob = linkedin.getHeadline();
            mProfilUrl = linkedin.getPublicProfileUrl();
        } catch (Exception e) {
        }
        try {
            // An empty positions list makes get(0) throw; the catch then leaves both mJobSociety
            // and mPositions null, since the JSON step below is skipped too.
            if (linkedin.getPositions().getValues().get(0) != null) {
                mJobSociety = linkedin.getPositions().getValues().get(0).getCompany().getName();
            }
            Gson gson = new Gson();
            mPositions = gson.toJson(getJsonPositions(linkedin.getPositions()));
        } catch (Exception e) {
        }
        try {
            // Prefers the first original-size picture URL; if that list is missing or empty, it
            // falls back to the single picture URL.
            mProfilPicture = linkedin.getPictureUrls().getValues().get(0);
        } catch (Exception e) {
            try {
                mProfilPicture = linkedin.getPictureUrl();
            } catch (Exception ex) {
            }
        }
        // Starts the dialog only if nothing has started it yet.
        if (!progress.isShowing()) {
            Helper.startLoadingDialog(ctx, progress);
        }

        // Gender is always sent as null from this path.
        mLinkedinRegisterTask = new LinkedinRegisterTask(mEmail, mId, mFirstname, mLastname, mProfilPicture, mJob, mJobSociety, null, mProfilUrl, mSummary, mPositions);
        mLinkedinRegisterTask.execute((Void) null);
    }

    /**
     * The web path sends only the LinkedIn access token through ConnectTask. An empty or null
     * email blocks the exchange and shows the linkedin_email_error toast instead.
     */
    public void sendLinkedinDatasFromWeb(Linkedin linkedin) {
        String email = linkedin.getEmailAddress();
        if (email != null && !email.equals("")) {
            Helper.startLoadingDialog(ctx, progress);
            String accessToken = linkedin.getAccessToken();
            mConnectTask = new ConnectTask(TOKEN_TYPE_LINKEDIN, accessToken);
            mConnectTask.execute((Void) null);
        } else {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.linkedin_email_error));
        }

    }

    public void facebookConnectAction() {
        fbConnect.performClick();
    }

    /**
     * Posts the LinkedIn profile fields to the backend registration endpoint; on success it stores
     * the session and continues through manageReturn.
     */
    public class LinkedinRegisterTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mId;
        private final String mFirstname;
        private final String mLastname;
        private final String mProfilPicture;
        private final String mJob;
        private final String mJobSociety;
        private final String mGender;
        private final String mProfilUrl;
        private final String mPositions;

        LinkedinRegisterTask(String email, String id, String firstname, String lastname, String profilPicture, String job, String jobSociety, String gender, String profilUrl, String jsonSummary, String positions) {
            mEmail = email;
            mId = id;
            mFirstname = firstname;
            mLastname = lastname;
            mProfilPicture = profilPicture;
            mJob = job;
            mJobSociety = jobSociety;
            mGender = gender;
            mProfilUrl = profilUrl;
            // The task declares no mSummary, so this assigns the activity's field, and
            // doInBackground reads that same field when posting.
            mSummary = jsonSummary;
            mPositions = positions;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<Connect> registerLinkedinRet = new RestCallback<Connect>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        Helper.messageToaster(ctx, ctx.getString(R.string.linkedin_connect_error));
                    }

                    @Override
                    public void success(Connect connect, Response response) {
                        // The returned token and user are saved before manageReturn, so the next
                        // screen finds the signed-in session already stored.
                        ApiServiceProvider.setAccessTokenUser(ctx, connect.getToken(), false);
                        AppDatasManager.setAppDatas(ctx, connect.getUser(), "user");
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        manageReturn();
                    }
                };
                // The currently stored user token is sent along with the profile fields.
                apiService.postRegisterLinkedin(ApiServiceProvider.getAccessTokenUser(ctx), mEmail, mId, mFirstname, mLastname, mProfilPicture, mJob, mJobSociety, mGender, mProfilUrl, mSummary, mPositions, registerLinkedinRet);

            } catch (RetrofitError e) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            // Clears the activity's reference so a cancelled task is not kept.
            mLinkedinRegisterTask = null;
        }
    }

    /**
     * Exchanges a provider access token, tagged facebook or linkedin, for a backend session
     * through postConnect.
     */
    public class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        private final String mType;
        private final String mAccessToken;

        ConnectTask(String type, String accessToken) {
            mType = type;
            mAccessToken = accessToken;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<Connect> registerRet = new RestCallback<Connect>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }

                        // The error toast depends on the provider type; a type matching neither
                        // constant shows no message.
                        if (mType.equals(TOKEN_TYPE_FACEBOOK)) {
                            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.facebook_connect_error));
                        } else if (mType.equals(TOKEN_TYPE_LINKEDIN)) {
                            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.linkedin_connect_error));
                        }
                    }

                    @Override
                    public void success(Connect connect, Response response) {
                        // Stores the session the same way LinkedinRegisterTask does, then asks a
                        // new account for its missing infos before manageReturn.
                        ApiServiceProvider.setAccessTokenUser(ctx, connect.getToken(), false);
                        AppDatasManager.setAppDatas(ctx, connect.getUser(), "user");

                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }

                        manageUserInfosNeeded(connect);

                    }
                };
                apiService.postConnect(ApiServiceProvider.getAccessTokenUser(ctx), mType, mAccessToken, registerRet);

            } catch (RetrofitError e) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            mConnectTask = null;
        }
    }

    /**
     * Converts LinkedIn positions into UserPositionAPI objects. A start of year 2015 and month 3
     * becomes the string "2015-3-01", which Helper turns into a timestamp. A null anywhere ends
     * the loop but keeps the entries already added, and null positions yield an empty list.
     */
    private List<UserPositionAPI> getJsonPositions(LiPositions positions) {
        List<UserPositionAPI> userPositions = new ArrayList<>();
        try{
            for (LiValue value : positions.getValues()) {
                UserPositionAPI uPosition = new UserPositionAPI();
                uPosition.setTitle(value.getTitle());
                uPosition.setDateStart(Helper.convertDateStringToTS(value.getStartDate().getYear() + "-" + value.getStartDate().getMonth() + "-01"));
                uPosition.setCompany(value.getCompany().getName());
                userPositions.add(uPosition);
            }

        } catch (NullPointerException e) {}
        return userPositions;
    }

    /**
     * Loads a sphere with its members near the stored latitude and longitude, then opens either
     * the entry screen or the swipe screen.
     */
    public class GetSphereMembersTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mSphereId;
        private final Double mLatitude;
        private final Double mLongitude;

        GetSphereMembersTask(Integer sphereId, Double latitude, Double longitude) {
            mSphereId = sphereId;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(thisActivity).getApiService();
            try {
                RestCallback<Sphere> getMembersRet = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(thisActivity, progress);
                        }
                        // On failure the dialog is closed and the server's error message is shown
                        // as a toast.
                        Helper.messageToaster(thisActivity, restError.getMessage());
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // The stored user and the loaded sphere decide the destination. A user who
                        // does not meet the entry check goes to SphereEnterActivity; a user who
                        // does goes to SwipeCardActivity. Both screens receive the sphere
                        // serialized as JSON.
                        Boolean canEnterInSphere = Helper.checkEnterInSphereInfos(AppDatasManager.getUserAppDatas(thisActivity), sphere);

                        if (!canEnterInSphere) {
                            Gson gson = new Gson();
                            String jsonSphere = gson.toJson(sphere);

                            Intent wIntent = new Intent(thisActivity, SphereEnterActivity.class);
                            wIntent.putExtra("sphere", jsonSphere);
                            startActivity(wIntent);
                            if (progress.isShowing()) {
                                Helper.stopLoadingDialog(thisActivity, progress);
                            }
                        } else {
                            Gson gson = new Gson();
                            String jsonSphere = gson.toJson(sphere);

                            Intent wIntent = new Intent(thisActivity, SwipeCardActivity.class);
                            wIntent.putExtra("sphere", jsonSphere);
                            // Tells the swipe screen to reload its home data.
                            wIntent.putExtra("force_reload_home", true);
                            startActivity(wIntent);
                            if (progress.isShowing()) {
                                Helper.stopLoadingDialog(thisActivity, progress);
                            }
                        }
                    }
                };
                apiService.getSphereWithMembers(ApiServiceProvider.getAccessTokenUser(thisActivity), mSphereId, mLatitude, mLongitude, getMembersRet);
            } catch (RetrofitError e) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            // Clears the activity's reference to the cancelled task.
            mGetSphereMembersTask = null;
        }
    }


}
