/*
 * Shows a sphere (the "sphere_id" extra) loaded from the API: its name, type and members. Opened
 * with "come_back_from_register", leaving goes on to MainActivity.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.sphere.adapters.SwipeSearchAdapter;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import retrofit.client.Response;

/**
 * Fills the shared activity_sphere layout from the API's answer, whereas SwipeCardActivity takes
 * its sphere from an extra.
 */
public class SphereDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sphere);
        // The request is sent once, on create; with no "sphere_id" extra, the id sent is 0.
        ApiServiceProvider.getInstance(this).getApiService().getSphereWithMembers(
                ApiServiceProvider.getAccessTokenUser(this), getIntent().getIntExtra("sphere_id", 0),
                AppDatasManager.getGlobalLatitude(this), AppDatasManager.getGlobalLongitude(this),
                new RestCallback<Sphere>() {
                    // Retrofit calls back on the main thread, so both branches may touch views and
                    // show toasts.
                    @Override
                    public void failure(RestError restError) {
                        // The text is the server's error field when the server sent one, otherwise
                        // the transport's message, as RestCallback builds it.
                        Helper.messageToaster(SphereDetailsActivity.this, restError.getMessage());
                    }

                    // The info line joins the type and the member count: a sphere with 12 members
                    // shows its type, " - ", then the members string formatted with 12.
                    @Override
                    public void success(Sphere sphere, Response response) {
                        ((TextView) findViewById(R.id.tvSphereName)).setText(sphere.getName());
                        ((TextView) findViewById(R.id.tvSphereInfo)).setText(sphere.getType() + " - "
                                + getString(R.string.members, sphere.getMembers().size()));
                        ((ListView) findViewById(R.id.lvMembers)).setAdapter(
                                new SwipeSearchAdapter(SphereDetailsActivity.this, sphere.getMembers()));
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Only this flag starts MainActivity; without it, finishing just returns to the screen
        // beneath.
        if (getIntent().getBooleanExtra("come_back_from_register", false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
