package com.galsalin.passengerapp.fragments;

/**
 * Holds the listener a date picker's host implements. Nothing in this build shows a date picker of
 * its own: the pickup date and time are picked together in DateTimePickerFragment.
 */
public class DatePickerFragment {

    /**
     * month counts from 0, as Calendar does.
     */
    public interface OnDateSelectedListener {
        void OnDateSelected(int year, int month, int day);
    }

}
