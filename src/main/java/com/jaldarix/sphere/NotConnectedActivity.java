/*
 * Shows a no-network screen whose try-again button reopens MainActivity once the device is online,
 * carrying over the pager position it was given.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jaldarix.tools.Helper;

public class NotConnectedActivity extends AppCompatActivity {

    // Actual context of activity
    Context ctx = this;

    Integer setVpPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_connected);

        // Get extras (if provides)
        Bundle extras = getIntent().getExtras();
        // -1 marks missing extras or vp_pos, in which case MainActivity gets no extra and opens on
        // its default page.
        setVpPosition = extras != null ? extras.getInt("vp_pos", -1) : -1;

        // print test position
        System.out.println("Passage 2");
        System.out.println(setVpPosition);

        // Set on action of "try again" button
        findViewById(R.id.btTryAgain).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While still offline, the screen stays open and only shows a toast.
                if (Helper.isOnline(ctx)) {
                    // Go to main page activity
                    final Intent nextActivity = new Intent(ctx, MainActivity.class);
                    if (setVpPosition != -1) {
                        nextActivity.putExtra("vp_pos", setVpPosition); // Set page position to navigate
                    }
                    startActivity(nextActivity);
                    finish();
                } else {
                    Helper.messageToaster(ctx, ctx.getString(R.string.always_not_connected));
                }
            }
        });
    }
}
