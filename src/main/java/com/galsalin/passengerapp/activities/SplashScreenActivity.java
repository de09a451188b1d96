package com.galsalin.passengerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.FlavourConstants;

/**
 * Shows the splash layout for a fixed delay, then hands off to MainActivity.
 */
public class SplashScreenActivity extends Activity {

    RelativeLayout relativeLayout_splashScreen;
    ImageView imgLogo;
    ImageView imgPoweredByMatriks;

    //This is our splash screen display timeout
    private static int SPLASH_TIME_OUT = 2000;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        relativeLayout_splashScreen = (RelativeLayout)findViewById(R.id.relativeLayout_splashScreen);

        imgLogo = (ImageView)findViewById(R.id.imgLogo);
        imgPoweredByMatriks = (ImageView)findViewById(R.id.imgPoweredByMatriks);

        // This build's operator is not ZOOM, so this branch always runs and the powered-by image is
        // always hidden.
        if (!FlavourConstants.taxiOperatorId.equals(Constants.ZOOM)) {
            imgPoweredByMatriks.setVisibility(View.GONE);
        }

        // Runs on this thread's looper after SPLASH_TIME_OUT ms (2000 ms = 2 s). finish() takes
        // the splash off the back stack, so Back from MainActivity does not return here. A splash
        // destroyed before then (Back, rotation) drops its timer in onDestroy.
        handler.postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run()
            {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
