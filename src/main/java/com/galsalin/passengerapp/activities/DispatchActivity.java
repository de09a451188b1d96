/*
 * AppCompat activity whose onCreate only calls the superclass, setting no layout or other content.
 */
package com.galsalin.passengerapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DispatchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
