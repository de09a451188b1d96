/*
 * Wraps child views in a FrameLayout and reports touch presses and releases to MainActivity
 * through mapTouched and mapUntouched. It then always forwards the event through the normal
 * dispatch and returns that result, so the children still receive every touch.
 */
package com.galsalin.passengerapp.utils;

import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.galsalin.passengerapp.activities.MainActivity;

public class TouchableWrapper extends FrameLayout {

    MainActivity mActivity;

    public TouchableWrapper(MainActivity context) {
        super(context);
        mActivity = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN and ACTION_UP are reported; moves and all other actions pass through
        // with no callback.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("loglog","DOWN");
                mActivity.mapTouched();
                break;

            case MotionEvent.ACTION_UP:
                Log.e("loglog","UP");
                mActivity.mapUntouched();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

}
