/*
 * The members of the sphere given as JSON in the "sphere" extra; search opens SwipeSearchActivity
 * on the same sphere. With "force_reload_home", leaving goes back to a fresh MainActivity.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.sphere.adapters.SwipeSearchAdapter;

public class SwipeCardActivity extends AppCompatActivity {

    /**
     * The raw JSON is kept so that search hands on the same text this screen was given, with no
     * re-encoding.
     */
    private String jsonSphere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sphere);
        jsonSphere = getIntent().getStringExtra("sphere");
        // No request is made: the whole sphere, members included, comes from the extra.
        Sphere sphere = new Gson().fromJson(jsonSphere, Sphere.class);
        ((TextView) findViewById(R.id.tvSphereName)).setText(sphere.getName());
        ((TextView) findViewById(R.id.tvSphereInfo)).setText(getString(R.string.members, sphere.getMembers().size()));
        ((ListView) findViewById(R.id.lvMembers)).setAdapter(new SwipeSearchAdapter(this, sphere.getMembers()));
        View ivSearch = findViewById(R.id.ivSearch);
        // The search icon is shown only here; SphereDetailsActivity uses the same layout and
        // leaves the icon as the layout sets it.
        ivSearch.setVisibility(View.VISIBLE);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SwipeCardActivity.this, SwipeSearchActivity.class);
                i.putExtra("sphere", jsonSphere);
                startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With the flag, a new MainActivity starts before this one finishes; without it, back
        // returns to the screen beneath.
        if (getIntent().getBooleanExtra("force_reload_home", false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
