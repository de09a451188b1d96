package com.galsalin.passengerapp.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A time picker for one given day that, once setMin is called, lets no time before the minimum be
 * set when that day is today. A time turned below the minimum springs back to it.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    private int minHour = -1;
    private int minMinute = -1;
    private final int year, month, day;

    /**
     * month is zero-based, as in Calendar.
     */
    public CustomTimePickerDialog(Context context, int theme, OnTimeSetListener callBack,
                                  int hourOfDay, int minute, boolean is24HourView,
                                  int year, int month, int day) {
        super(context, theme, callBack, hourOfDay, minute, is24HourView);
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setMin(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        Calendar today = Calendar.getInstance();
        boolean isToday = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month
                && today.get(Calendar.DAY_OF_MONTH) == day;
        if (isToday && minHour >= 0
                && (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))) {
            updateTime(minHour, minMinute);
        }
    }
}
