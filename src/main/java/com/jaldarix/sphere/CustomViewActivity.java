/*
 * Opened by the splash: sends a signed-in user to MainActivity and anyone else to
 * RegisterActivity, handing on the extras it was given, and closes.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jaldarix.tools.Helper;

public class CustomViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = new Intent(this, Helper.checkiFAuth(this) ? MainActivity.class : RegisterActivity.class);
        // RegisterActivity reads its extras without a null check, so it always gets a bundle.
        Bundle extras = new Bundle();
        if (getIntent().getExtras() != null) {
            extras.putAll(getIntent().getExtras());
        }
        next.putExtras(extras);
        startActivity(next);
        finish();
    }
}
