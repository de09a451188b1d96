/*
 * Shows a support-library dialog with a CustomTimePickerDialog for picking a time. The picker
 * opens 20 minutes after the current time, and that start time is also passed to setMin. The date
 * stored in static fields by newInstance is passed on to the dialog. When the user sets a time,
 * the hour and minute go to the host activity, which onAttach requires to implement
 * OnTimeSelectedListener.
 */
package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.galsalin.passengerapp.utils.CustomTimePickerDialog;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

    OnTimeSelectedListener mCallback;

    private FragmentActivity mActivity;

    /**
     * The date is kept in static fields, so the last newInstance call supplies it for every
     * instance.
     */
    static int mYear;
    static int mMonth;
    static int mDay;

    public static TimePickerFragment newInstance(int year, int month, int day) {
        TimePickerFragment fragment = new TimePickerFragment();
        mYear = year;
        mMonth = month;
        mDay = day;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();

//        we add at least 'specified limit' minutes to the current time, then set the limit for time picker
        int allowedMinutes = 20;
        int defaultMinute = c.get(Calendar.MINUTE);
        // Calendar rolls the minute over into the hour and day: 14:50 becomes 15:10, and 23:50
        // becomes 00:10 with hour 0 on the next day.
        c.set(Calendar.MINUTE, defaultMinute + allowedMinutes);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        final CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog, this, hour, minute, DateFormat.is24HourFormat(getActivity()), mYear, mMonth, mDay);
        // A transparent window background, so only the Holo dialog's own drawing shows.
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        timePickerDialog.setMin(hour, minute);

        return timePickerDialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not an AppCompatActivity throws ClassCastException here, before the
        // listener check below.
        mActivity = (AppCompatActivity) activity;
        try {
            mCallback = (OnTimeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The hour arrives in 24-hour form whatever display format the picker used, and it goes to the
     * host unchanged.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Pass the chosen time to the host activity
        mCallback.OnTimeSelected(hourOfDay, minute);
    }

    public interface OnTimeSelectedListener {
        void OnTimeSelected(int selectedHour, int selectedMinute);
    }

}
