/*
 * Shows a searchable list of a sphere's members. The sphere comes as JSON in the "sphere" intent
 * extra, and its embedded members are shown directly when offline. When online,
 * GetSphereAllMembersSearchTask fetches the sphere again and its member list replaces the one from
 * the extra. reloadListView builds a new SwipeSearchAdapter over mMembers each time, and the
 * search field filters whichever adapter is current; typing before any adapter exists has no
 * effect.
 */
package com.jaldarix.sphere;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.adapters.SwipeSearchAdapter;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SwipeSearchActivity extends AppCompatActivity {

    // Task members
    private GetSphereAllMembersSearchTask mGetSphereAllMembersSearchTask;

    // Members
    private ArrayList<UserProfile> mMembers;

    // General
    private ImageView ivClose;
    private EditText etSearch;
    private ListView lvSearch;
    private ProgressDialog progress;
    /**
     * Null until reloadListView runs, which is why the text listener checks it before filtering.
     */
    private SwipeSearchAdapter adapterSearch;
    private Sphere mSphere;

    private Context ctx =this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_search);

        Bundle bundle = getIntent().getExtras();
        try{
            String json = bundle.getString("sphere");
            Type type = new TypeToken<Sphere>() {}.getType();
            mSphere = new Gson().fromJson(json, type);
            // The member list is copied into a new ArrayList so the adapter works on its own list;
            // a null member list makes the copy throw, which the catch below handles.
            mMembers = new ArrayList<UserProfile>(mSphere.getMembers());
        }catch(NullPointerException npe){
            Helper.messageToaster(ctx,ctx.getString(R.string.generic_error));
            finish();
            return;
        }

        lvSearch = (ListView) findViewById(R.id.lvSearch);
        etSearch = (EditText) findViewById(R.id.etSearch);
        ivClose = (ImageView) findViewById(R.id.ivClose);

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);
        // The dialog is opened before either branch, and each branch is responsible for closing
        // it.
        Helper.startLoadingDialog(ctx,progress);

        // INFO: LOAD Sphere
        if(Helper.isOnline(ctx)) {
            mGetSphereAllMembersSearchTask = new GetSphereAllMembersSearchTask(mSphere.getId());
            mGetSphereAllMembersSearchTask.execute((Void) null);
        }else{
            // Offline, the members embedded in the extra's sphere are listed without any request.
            reloadListView();
            if(progress.isShowing())
                Helper.stopLoadingDialog(ctx,progress);
        }

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is only set once the members are loaded
                if(adapterSearch != null)
                    adapterSearch.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void reloadListView() {
        // A fresh adapter starts from the full member list, so a filter applied to the previous
        // adapter is not carried over.
        adapterSearch = new SwipeSearchAdapter(ctx, mMembers);
        lvSearch.setAdapter(adapterSearch);
    }

    public class GetSphereAllMembersSearchTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;

        GetSphereAllMembersSearchTask(Integer sphereId) {
            this.mSphereId = sphereId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // As in the other tasks, the background method only issues the request; the result is
            // handled in the callback.
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<Sphere> callback= new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        // On failure the dialog is closed, the error is shown and the extra's
                        // members are listed, as when offline.
                        if(progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx,progress);
                        }
                        Helper.messageToaster(ctx, restError.getMessage());
                        reloadListView();
                        mGetSphereAllMembersSearchTask = null;
                    }

                    @Override
                    public void success(Sphere s, Response response) {
                        // The fetched sphere's members replace the ones from the extra before the
                        // adapter is rebuilt.
                        mMembers = new ArrayList<UserProfile>(s.getMembers());
                        reloadListView();
                        if(progress.isShowing())
                            Helper.stopLoadingDialog(ctx,progress);
                    }
                };
                apiService.getSphereAllMembersSearch(ApiServiceProvider.getAccessTokenUser(ctx)
                        ,mSphereId
                        ,callback);


            } catch (RetrofitError error) {
                Log.e("App", "Register failed");
                Log.e("App", "/"+error.getMessage());
                return false;
            } catch (Exception ex) {
                Log.e("App", ex.getMessage()+"");
                return false;
            }

            // true only means the request was issued without throwing; nothing reads this value.
            return true;
        }

        @Override
        protected void onCancelled() {
            mGetSphereAllMembersSearchTask = null;
        }
    }

}
