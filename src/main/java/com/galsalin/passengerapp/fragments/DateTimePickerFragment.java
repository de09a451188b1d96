package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.galsalin.passengerapp.R;

import java.util.Calendar;

/**
 * Dialog that picks a pickup date and time together and hands them to the host through
 * OnDateTimeSelectedListener when OK is pressed.
 */
public class DateTimePickerFragment extends DialogFragment {

    DatePicker datePicker;
    TimePicker timePicker;
    Button button_dateTimeOk;

    OnDateTimeSelectedListener mCallback;

    public DateTimePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_time_picker, container, false);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        button_dateTimeOk = (Button) view.findViewById(R.id.button_dateTimeOk);

        // As in TimePickerFragment, the first selection is 20 minutes from now; Calendar rolls an
        // overflow into the next hour or day. No day before today can be picked.
        final Calendar c = Calendar.getInstance();
        datePicker.setMinDate(c.getTimeInMillis() - 1000);
        c.add(Calendar.MINUTE, 20);
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        button_dateTimeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The month counts from 0 and the hour from 0 to 23, as Calendar expects.
                mCallback.onDateTimeSelected(datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnDateTimeSelectedListener, otherwise attaching throws
        // ClassCastException.
        try {
            mCallback = (OnDateTimeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDateTimeSelectedListener");
        }
    }

    public interface OnDateTimeSelectedListener {
        void onDateTimeSelected(int year, int month, int day, int hour, int minute);
    }
}
