/*
 * Shows the current user's profile under a header that changes style as the page scrolls.
 * onCreateView inflates the layout only once and caches it, so returning to the fragment reuses
 * the same views and does not reload. On first creation it wires the scroll listener and, for an
 * authenticated user, starts GetUserTask. That task's success callback stores the user through
 * AppDatasManager and hands it to initProfile, which fills the texts, loads the picture and wires
 * the edit and settings buttons.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.sphere.ProfileEditActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.SettingsActivity;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfilFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private GetUserTask mGetUserTask;

    private Context ctx;
    private Activity thisActivity;
    /**
     * Cached root view; once it is non-null, later onCreateView calls skip inflation, listener
     * setup and loading.
     */
    private View view = null;
    private ScrollView mScrollView;
    private ImageView ivProfilPicture;
    private ImageView ivSettings;
    private ImageView ivEdit;
    private TextView tvFullname;
    private TextView tvJob;
    private TextView tvSociety;
    private TextView tvResume;
    private RelativeLayout rlHeader;
    private LinearLayout llContentLotieAnimation;

    public ProfilFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getContext();
        thisActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_profil, container, false);
            mScrollView = (ScrollView) view.findViewById(R.id.svProfil);
            ivProfilPicture = (ImageView) view.findViewById(R.id.ivProfilePicture);
            ivSettings = (ImageView) view.findViewById(R.id.ivSettings);
            ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
            tvFullname = (TextView) view.findViewById(R.id.tvFullname);
            tvJob = (TextView) view.findViewById(R.id.tvJob);
            tvSociety = (TextView) view.findViewById(R.id.tvSociety);
            tvResume = (TextView) view.findViewById(R.id.tvResume);
            rlHeader = (RelativeLayout) view.findViewById(R.id.rlHeader);

            mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // getScrollY is in pixels. Past 330 the header takes the solid top-bar colour
                    // with elevation and tinted icons; at 330 or below it returns to the gradient
                    // with no tint. Both branches run on every scroll change, so the styles are
                    // reapplied each time.
                    int scrollY = mScrollView.getScrollY();

                    if (scrollY > 330) {
                        rlHeader.setBackgroundColor(ctx.getResources().getColor(R.color.sphere_topBar));
                        rlHeader.setElevation(4f);
                        ivEdit.setColorFilter(ctx.getResources().getColor(R.color.sphere_topBarText));
                        ivSettings.setColorFilter(ctx.getResources().getColor(R.color.sphere_topBarText));
                    } else {
                        rlHeader.setBackground(ctx.getResources().getDrawable(R.drawable.gradient_top_black_bottom_transparent));
                        rlHeader.setElevation(0);
                        ivEdit.setColorFilter(null);
                        ivSettings.setColorFilter(null);
                    }

                    // Moves the picture by half the scroll for a parallax effect: a scrollY of 400
                    // sets its Y to 200, and 0 puts it back at rest.
                    ivProfilPicture.setY((int) (scrollY * 0.5));

                }
            });

            // Load User Profil
            if(Helper.checkiFAuth(ctx)) {
                // Without authentication no request is made, so the fields keep their layout
                // defaults and the buttons get no click listeners, since initProfile is never
                // called.
                mGetUserTask = new GetUserTask();
                mGetUserTask.execute((Void) null);
            }
        }
        return view;
    }

    /**
     * Forwards to mListener when one is set; onDetach nulls it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Called only from a successful GetUserTask, and getUserInfos() must not return null or this
     * throws. Picasso loads the picture asynchronously, fitted and centre-cropped to the
     * ImageView. Because the click listeners are set here, the edit and settings buttons open
     * nothing until the profile has loaded once.
     */
    private void initProfile(final User user) {
        UserInfos userInfos = user.getUserInfos();

        Picasso.with(ctx)
                .load(userInfos.getProfilPicture())
                .fit()
                .centerCrop()
                .into(ivProfilPicture);

        tvFullname.setText(userInfos.getFullname());
        tvJob.setText(userInfos.getJob());
        tvSociety.setText(userInfos.getJobSociety());
        tvResume.setText(userInfos.getResume());

        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, ProfileEditActivity.class);
                startActivity(intent);
            }
        });

        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Represents an asynchronous call to the api getCurrentUser service
     */
    public class GetUserTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Only issues the request on the worker thread; the user arrives later in the
            // callback. true means the call was handed off and false that issuing it threw; no
            // onPostExecute reads it.
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();


            try {
                RestCallback<User> cb = new RestCallback<User>() {
                    @Override
                    public void failure(RestError re) {
                        // On error the message is toasted and the screen keeps its defaults;
                        // nothing retries the request.
                        String errMsg = re.getMessage();
                        mGetUserTask = null;
                        Helper.messageToaster(ctx, errMsg);
                    }

                    @Override
                    public void success(final User user, Response response) {
                        // The user is stored under the key "user" before the profile is shown.
                        AppDatasManager.setAppDatas(ctx, user, "user");
                        initProfile(user);
                    }
                };
                apiService.getCurrentUser(ApiServiceProvider.getAccessTokenUser(ctx), cb);
                return true;
            } catch (RetrofitError retrofitError) {
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            // Drops the reference to a cancelled task.
            mGetUserTask = null;
        }
    }
}
