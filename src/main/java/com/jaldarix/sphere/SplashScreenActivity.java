/*
 * Shows a splash layout for three seconds, optionally revealing a "powered by" block depending on
 * a global flag, then opens CustomViewActivity and finishes itself.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.jaldarix.sphere.vars.GlobalVars;

public class SplashScreenActivity extends AppCompatActivity {
    private Context ctx = this;
    private RelativeLayout rlPoweredBySphere;
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Setting the status bar colour needs the API level 21 window call, so older devices keep
        // their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }
        rlPoweredBySphere = (RelativeLayout) findViewById(R.id.rlPoweredBySphere);
        if (GlobalVars.DISPLAY_SPLASHSCREEN_POWERED_BY_SPHERE) {
            rlPoweredBySphere.setVisibility(View.VISIBLE);
        }else {
            rlPoweredBySphere.setVisibility(View.INVISIBLE);
        }
        final int nDelay = 3000; // 3 sec
        // The Handler is bound to the main thread that created it, so goCustomView runs on the UI
        // thread after the delay.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                goCustomView();
            }
        }, nDelay);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early, e.g. with back, cancels the pending next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void goCustomView() {
        Intent i = new Intent(ctx,CustomViewActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // return here.
        finish();
    }
}
