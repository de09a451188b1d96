/*
 * Makes the toolbar from the layout the action bar, showing an up arrow and no title, and turns a
 * tap on that arrow into a back press so the screen closes as the back key would close it.
 */
package com.galsalin.passengerapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.galsalin.passengerapp.R;

/**
 * Contact screen opened from the drawer: the operator's name, phone, email and address, which the
 * layout takes from the contact_us_* strings.
 */
public class ContactUsActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must run first, because getSupportActionBar only returns this
        // toolbar once it has been set.
        setSupportActionBar(toolbar);
        // The up arrow reports its taps as android.R.id.home, which onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.imageView_toolbarLogo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                // Any other item goes to the superclass, which decides whether it was handled.
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
