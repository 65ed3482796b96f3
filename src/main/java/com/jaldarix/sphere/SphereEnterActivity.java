/*
 * Collects a user's job, company and optional resume before entering a sphere, plus one label
 * choice when the sphere defines labels. The sphere arrives as JSON in the "sphere" intent extra,
 * and the user's stored profile pre-fills the fields. submit validates the form and starts
 * PostProfileTask. When the profile post succeeds, that task either starts PostUserSphereLabel
 * (sphere has labels) or stores the returned user; both paths end in gotoSwipe, which forwards the
 * sphere to SwipeCardActivity. The progress dialog is opened in submit and closed by whichever
 * callback ends this chain, and mUserLabelChoiceId carries the choice from submit to the profile
 * callback.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.SphereLabel;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserSphere;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SphereEnterActivity extends AppCompatActivity {

    // Task
    private PostProfileTask mPostProfileTask;
    /**
     * Created only by a successful profile post when the sphere has labels; nulled again on that
     * task's failure or cancellation.
     */
    private PostUserSphereLabel mPostUserSphereLabelTask;

    // UI references
    private EditText etJob;
    private EditText etSociety;
    private EditText etResume;
    private Button bSubmit;
    private RadioGroup rgLabels;
    private TextView tvLabelsTitle;
    private ProgressDialog progress;

    /**
     * ctx and thisActivity both point at this activity so the anonymous listeners and inner task
     * classes can reach it.
     */
    private Context ctx = this;
    private Activity thisActivity = this;
    private Sphere mSphere=null;
    private static final String SPHERE_TYPE_EVENT_PRO = "event_pro";

    private String mJob = null;
    private String mJobSociety = null;
    private Boolean bTagMustupdate = false;
    /**
     * Starts true and becomes false only in onCreate when the sphere's label list is empty; the
     * profile callback reads it to choose between posting a label and going straight to the swipe
     * screen.
     */
    private Boolean sphereHasLabels = true;
    /**
     * Holds the id of the checked label, null until submit finds a checked button; because it is a
     * field, a later submit with nothing checked keeps the earlier value.
     */
    private Integer mUserLabelChoiceId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sphere_enter);

        Bundle bundle = getIntent().getExtras();
        try{
            String json = bundle.getString("sphere");
            // The TypeToken gives Gson the full Sphere type so the JSON is rebuilt into the model,
            // including its label list.
            Type type = new TypeToken<Sphere>() {}.getType();
            mSphere = new Gson().fromJson(json, type);
        }catch (Exception e){
            Helper.messageToaster(ctx,ctx.getString(R.string.generic_error));
            finish();
            return;
        }

        if(mSphere == null || !Helper.checkiFAuth(ctx)) {
            Helper.messageToaster(ctx,ctx.getString(R.string.generic_error));
            finish();
            return;
        }

        etJob= (EditText) findViewById(R.id.etJob);
        etSociety = (EditText) findViewById(R.id.etSociety);
        etResume = (EditText) findViewById(R.id.etResume);

        tvLabelsTitle = (TextView) findViewById(R.id.tvLabelsTitle);

        bSubmit = (Button) findViewById(R.id.bSubmit);
        rgLabels = (RadioGroup) findViewById(R.id.rgLabels);

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        //Retrieve User datas
        User user = AppDatasManager.getUserAppDatas(ctx);

        final LayoutInflater inflater = LayoutInflater.from(thisActivity);

        // Only non-null stored values are copied in, so the layout's own empty or default text
        // stays for missing fields.
        if(user.getUserInfos().getJob()!=null) etJob.setText(user.getUserInfos().getJob());
        if(user.getUserInfos().getJobSociety()!=null) etSociety.setText(user.getUserInfos().getJobSociety());
        if(user.getUserInfos().getResume()!=null) etResume.setText(user.getUserInfos().getResume());

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        if(!mSphere.getSphereLabels().isEmpty()){
            // One radio button is added per label in list order, and nothing else is added to the
            // group, so a button's child index equals its label's list index; submit depends on
            // this mapping.
            for(SphereLabel sl : mSphere.getSphereLabels()){
                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.item_radio_labels, null, true);
                radioButton.setText(sl.getLabel());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // 8 dp is converted to pixels for the current screen and used for the left, top
                // and right margins, with no bottom margin.
                int margin = (int)Helper.pxFromDp(this,8);
                lp.setMargins(margin,margin,margin,0);
                rgLabels.addView(radioButton, lp);
            }
        }else{
            tvLabelsTitle.setVisibility(View.GONE);
            sphereHasLabels = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back runs the same validation and posting as the submit button instead of just closing
        // the screen.
        submit();
    }

    private void submit() {

        // With nothing checked the checked id is -1, no view is found and the index is -1;
        // otherwise, for example, the third button gives index 2 and the id of
        // getSphereLabels().get(2).
        int checkedLabelIndex = rgLabels.indexOfChild(findViewById(rgLabels.getCheckedRadioButtonId()));
        if(checkedLabelIndex!=-1)
            mUserLabelChoiceId = mSphere.getSphereLabels().get(checkedLabelIndex).getId();
        Boolean cancel = false;
        String job = etJob.getText().toString();
        String society = etSociety.getText().toString();
        String resume = etResume.getText().toString();

        // Job and company are checked separately so both errors can show at once; the resume may
        // be empty.
        if(job.isEmpty()) {
            cancel = true;
            etJob.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }
        if(society.isEmpty()){
            cancel = true;
            etSociety.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }
        // Check des onglets pour la sphère
        if(!mSphere.getSphereLabels().isEmpty() && checkedLabelIndex==-1) {
            cancel = true;

            try{
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.category))
                        .setMessage(getString(R.string.make_a_choice))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } catch (ClassCastException e){
                // Nothing
            }
        }

        // Nothing is sent while any check failed; the loading dialog started here is closed only
        // by the request callbacks.
        if(!cancel) {
            // check online mode
            if(Helper.isOnlineTest(ctx)) {
                Helper.startLoadingDialog(ctx,progress);
                mPostProfileTask = new PostProfileTask(job,society,resume);
                mPostProfileTask.execute((Void) null);
            }else{
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.no_network));
            }
        }
    }

    private void gotoSwipe(Sphere s){
        // goto Swipe View
        Gson gson = new Gson();
        // The whole sphere is serialised, including any UserSphere set by the label post, and
        // force_reload_home is passed along with it; this activity is not finished here.
        String  json = gson.toJson(s);
        Intent i = new Intent(ctx,SwipeCardActivity.class);
        i.putExtra("sphere",json);
        i.putExtra("force_reload_home",true);
        startActivity(i);
    }

    /**
     * Posts the chosen label for a sphere and, on success, attaches the returned UserSphere to
     * mSphere before opening the swipe screen.
     */
    public class PostUserSphereLabel extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final Integer mUserLabelId;
        private final Activity activity;

        PostUserSphereLabel(Activity a, Integer sphereId, Integer labelId) {
            this.mSphereId = sphereId;
            this.mUserLabelId = labelId;
            this.activity = a;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // doInBackground only issues the request with a callback; the server reply is handled
            // in that callback, not in the task's return value.
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(activity).getApiService();

            try {
                RestCallback<UserSphere> callback = new RestCallback<UserSphere>() {
                    @Override
                    public void failure(RestError restError) {
                        // Failure closes the loading dialog opened in submit, forgets the task and
                        // shows a generic error, leaving the user on the form to retry.
                        if(progress.isShowing()) {
                            Helper.stopLoadingDialog(activity,progress);
                        }
                        mPostUserSphereLabelTask = null;
                        Helper.messageToaster(activity, ctx.getResources().getString(R.string.generic_error));
                    }

                    @Override
                    public void success(final UserSphere userSphere, Response response) {
                        if(progress.isShowing())
                            Helper.stopLoadingDialog(activity,progress);
                        // The server's UserSphere is stored on the shared mSphere so gotoSwipe
                        // sends it along.
                        mSphere.setUserSphere(userSphere);
                        gotoSwipe(mSphere);
                    }
                };
                apiService.postUserSphereLabel(ApiServiceProvider.getAccessTokenUser(activity)
                        ,mSphereId,mUserLabelId, callback);

            } catch (RetrofitError error) {
                Log.e("App", "Register failed");
                Log.e("App", "/"+error.getMessage());
                return false;
            } catch (Exception ex) {
                Log.e("App", ex.getMessage()+"");
                return false;
            }

            // true means only that the request was handed off; no onPostExecute reads this value.
            return true;
        }

        @Override
        protected void onCancelled() {
            mPostUserSphereLabelTask = null;
        }
    }
    /**
     * Posts the job, company and resume to the user's profile, then continues the submit chain
     * from its success callback.
     */
    public class PostProfileTask extends AsyncTask<Void, Void, Boolean> {

        private final String mJob;
        private final String mSociety;
        private final String mResume;

        PostProfileTask(String job, String society, String resume) {
            mJob = job;
            mSociety = society;
            mResume = resume;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<User> callback= new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        if(progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx,progress);
                        }
                        mPostProfileTask = null;
                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                    }

                    @Override
                    public void success(User user, Response response) {
                        if(sphereHasLabels){
                            // mUserLabelChoiceId was set by submit, which refuses to proceed for a
                            // labelled sphere until a button is checked.
                            mPostUserSphereLabelTask = new PostUserSphereLabel(thisActivity,mSphere.getId(),mUserLabelChoiceId);
                            mPostUserSphereLabelTask.execute((Void) null);
                        }else {
                            if(progress.isShowing())
                                Helper.stopLoadingDialog(ctx,progress);
                            // In this no-label branch the returned user is saved as the local user
                            // data before leaving; the label branch does not save it.
                            AppDatasManager.setAppDatas(ctx, user, "user");
                            gotoSwipe(mSphere);
                        }
                    }
                };
                // Fields this form does not edit are passed as null; the argument positions follow
                // the postProfile signature.
                apiService.postProfile(ApiServiceProvider.getAccessTokenUser(ctx)
                        ,null,
                        null,
                        mJob,
                        mSociety,
                        null,
                        mResume,
                        null ,
                        callback);


            } catch (RetrofitError error) {
                Log.e("App", "Register failed");
                Log.e("App", "/"+error.getMessage());
                return false;
            } catch (Exception ex) {
                Log.e("App", ex.getMessage()+"");
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            mPostProfileTask = null;
        }
    }

}
