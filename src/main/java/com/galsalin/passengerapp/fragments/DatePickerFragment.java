package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker for a booking's pickup day. It opens on today, allows no earlier day, and hands the
 * chosen date to the host through OnDateSelectedListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    OnDateSelectedListener mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The minimum must lie a little before now, or the picker may refuse today itself.
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis() - 1000);

        return datePickerDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnDateSelectedListener, otherwise attaching throws
        // ClassCastException.
        try {
            mCallback = (OnDateSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDateSelectedListener");
        }
    }

    /**
     * month counts from 0, as Calendar does.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        mCallback.OnDateSelected(year, month, day);
    }

    public interface OnDateSelectedListener {
        void OnDateSelected(int year, int month, int day);
    }

}
