package com.galsalin.passengerapp;

import static org.junit.Assert.assertFalse;

import com.galsalin.passengerapp.activities.DispatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchActivityTest {
    @Test
    public void opens() {
        DispatchActivity activity = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }
}
