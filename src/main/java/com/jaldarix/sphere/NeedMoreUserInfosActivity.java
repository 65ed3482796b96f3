/*
 * Asks a signed-in user for their job, company and a short résumé, prefilled from the locally
 * stored User, and sends them to the profile API before moving on to MainActivity. Both the Done
 * button and the back key call submit, which checks the two required fields and the network, shows
 * the progress dialog and starts PostProfileTask. The task makes a callback-based profile call. On
 * success the callback closes the dialog, opens MainActivity and finishes; on failure it shows a
 * generic error and clears the task reference.
 */
package com.jaldarix.sphere;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.User;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NeedMoreUserInfosActivity extends AppCompatActivity {

    // Actual context of activity
    private Context ctx = this;

    private TextView tvActivityTitle;
    private EditText etJob, etSociety, etResume;
    private Button bDone;

    private ProgressDialog progress;    //Used for all network accesses
    /**
     * Read once in onCreate; its user infos fill the title and the fields, so stored app data must
     * exist when this activity starts.
     */
    private User user;  // Store user

    /**
     * Set to null by the failure callback and by onCancelled; on success the activity finishes
     * instead.
     */
    private PostProfileTask mPostProfileTask; // Async task to send data to server

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_more_user_infos);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }

        // Get views
        tvActivityTitle = (TextView) findViewById(R.id.tvActivityTitle);
        etJob = (EditText) findViewById(R.id.etJob);
        etSociety = (EditText) findViewById(R.id.etSociety);
        etResume = (EditText) findViewById(R.id.etResume);
        bDone = (Button) findViewById(R.id.bDone);

        // Loading ProgressDialog
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // Get client saved datas
        user = AppDatasManager.getUserAppDatas(ctx);

        // Update view & title views
        String title = String.format(getString(R.string.welcome_name), user.getUserInfos().getFirstname());
        tvActivityTitle.setText(title);
        etJob.setText(user.getUserInfos().getJob());
        etSociety.setText(user.getUserInfos().getJobSociety());
        etResume.setText(user.getUserInfos().getResume());

        // set listener on confirm button
        bDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen but submits instead, so the user moves on only once the
        // profile is saved.
        submit();
    }

// ----------------------------------------------------
// FUNCTIONS
// ----------------------------------------------------

    /**
     * Check & send datas infos to server
     */
    private void submit() {

        Boolean isValid = true;
        String job, jobSociety, resume;
        job = etJob.getText().toString();
        jobSociety= etSociety.getText().toString();
        resume = etResume.getText().toString();

        // Only job and company are required, and both are checked so each empty field shows its
        // own error; an empty résumé is sent as an empty string.
        if (job.equals("")) {
            isValid = false;
            etJob.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }
        if (jobSociety.equals("")) {
            isValid = false;
            etSociety.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }

        if (isValid) {

            // When offline, only a toast is shown and no task starts.
            if (Helper.isOnlineTest(ctx)) {
                // Show a progress spinner, and kick off a background task to perform the network request
                Helper.startLoadingDialog(ctx, progress);

                mPostProfileTask = new PostProfileTask(job, jobSociety, resume);
                mPostProfileTask.execute((Void) null);

            } else {
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.no_network));
            }
        }
    }


// ----------------------------------------------------
// ASYNC TASK
// ----------------------------------------------------

    /**
     * Represents the thread sending the profile infos to the REST API in background
     */
    public class PostProfileTask extends AsyncTask<Void, Void, Boolean> {

        private final String mJob, mSociety, mResume;

        PostProfileTask(String job, String society, String resume) {
            mJob = job;
            mSociety = society;
            mResume = resume;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {

                // postProfile takes this callback, so the request completes later and returning
                // true below only means the call was issued; the outcome is handled in these two
                // methods.
                RestCallback<User> profileCallback = new RestCallback<User>() {

                    @Override
                    public void failure(RestError restError) {

                        // close loading dialog if was showing
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        // Dropping the reference after a failure lets a later submit create a
                        // fresh task.
                        mPostProfileTask = null;

                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                    }

                    @Override
                    public void success(User user, Response response) {

                        // close loading dialog if was showing
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }

                        // Go to main page activity
                        final Intent nextActivity = new Intent(ctx, MainActivity.class);
                        startActivity(nextActivity);
                        finish();
                    }
                };

                // Only job, company and résumé carry values; the other profile parameters are
                // passed as null.
                apiService.postProfile(ApiServiceProvider.getAccessTokenUser(ctx), null, null, mJob,  mSociety, null, mResume, null, profileCallback);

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
        protected void onPostExecute(final Boolean success) {
            // No callback runs when issuing the call threw, so the dialog is closed here.
            if (!success) {
                if (progress.isShowing()) {
                    Helper.stopLoadingDialog(ctx, progress);
                }
                mPostProfileTask = null;
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
            }
        }

        @Override
        protected void onCancelled() {
            mPostProfileTask = null;
        }
    }
}
