/*
 * Builds a dialog that lists bookable durations as whole multiples of the operator's block
 * duration. The list runs from the fewest blocks that cover the minimum booking time up to 24
 * blocks, and each row shows its length and the distance allowed for it. Settings are read from
 * the shared static Utils.getTimelyBookingSettingsPayload when the view is created. Rows and
 * TimelyBookingDuration objects are built in the same loop, so a tapped row's position picks the
 * matching object, which is passed to the host activity before the dialog closes.
 */
package com.galsalin.passengerapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.TimelyBookingDuration;
import com.galsalin.passengerapp.utils.Utils;

import java.util.ArrayList;

public class TimelyBookingDurationDialogFragment extends DialogFragment {
    int mNum;
    ListView listView_bookingDurations;

    private OnTimelyBookingDurationDialogFragmentInteractionListener mListener;

    public TimelyBookingDurationDialogFragment() {

    }


    /**
     * The arguments Bundle is empty, but it must be set: onCreate applies the light dialog theme
     * only when getArguments() is non-null, so a fragment made with the bare constructor keeps the
     * default style.
     */
    public static TimelyBookingDurationDialogFragment newInstance() {
        TimelyBookingDurationDialogFragment fragment = new TimelyBookingDurationDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Holo_Light_Dialog;
            setStyle(style, theme);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().setTitle("Booking Duration");
        View v = inflater.inflate(R.layout.fragment_timely_booking_duration_dialog, container, false);

        final ArrayList<TimelyBookingDuration> timelyBookingDurations = new ArrayList<TimelyBookingDuration>();
        // n is the largest number of blocks offered.
        final int n = 24;
        // Stays 1 when settings are absent or the block duration is not positive, so the list then
        // starts at one block.
        int count = 1;
        // Checking blockDuration > 0 prevents dividing by zero.
        if(Utils.getTimelyBookingSettingsPayload != null && Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration() > 0){
            // Rounding up gives the fewest whole blocks that cover the minimum booking time: 120 /
            // 60 gives 2, and 90 / 60 gives 2.
            count = (Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getMinBookingTime() + Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration() - 1) / Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration();
        }
        // One slot per block count from count to n. With a minimum of 120 and a block of 60, count
        // is 2 and there are 23 titles, indexed 0 to 22 through i - count.
        String[] titles = new String[Utils.getTimelyBookingSettingsPayload != null ? n - count + 1 : 0];

        // Without settings, the list is empty and no durations are added.
        if(Utils.getTimelyBookingSettingsPayload != null) {
            for(int i = count; i <= n; i++){
                TimelyBookingDuration timelyBookingDuration = new TimelyBookingDuration();
                // Duration and distance both grow linearly with the block count: a 60-minute block
                // at i = 3 gives 180 minutes.
                timelyBookingDuration.setDurationInMinutes(Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration() * i);
                timelyBookingDuration.setDistanceInMiles(Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getPerBlockAllowedDistance() * i);
                timelyBookingDurations.add(timelyBookingDuration);

                String duration;
                // The unit depends on the block duration, not on the total. A 120-minute block at
                // i = 3 shows "6 hours", but a 90-minute block at i = 2 shows "180 minutes" even
                // though 180 is whole hours.
                if(Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration() % 1440 == 0){
                    duration = timelyBookingDuration.getDurationInMinutes()/1440 + " days";
                } else if(Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration() % 60 == 0){
                    duration = timelyBookingDuration.getDurationInMinutes()/60 + " hours";
                } else {
                    duration = timelyBookingDuration.getDurationInMinutes() + " minutes";
                }

                String distance;
                if(Utils.getTimelyBookingSettingsPayload.getOperatorUnit().equalsIgnoreCase("Km")){
                    double distanceInKm = Utils.convertDistanceFromMilesToKm(timelyBookingDuration.getDistanceInMiles());
                    // A kilometre value within 0.2 below the next whole number is rounded up: 4.85
                    // becomes 5, while 4.7 (gap 0.3) is kept.
                    if(Math.ceil(distanceInKm) - distanceInKm < 0.2){
                        distanceInKm = Math.ceil(distanceInKm);
                    }
                    // (int)(x*100)/100 is integer division, so it equals x only for whole numbers.
                    // 5.0 prints "(5 km)". 4.7 gives 470/100 = 4, so it goes through
                    // getFormattedValue.
                    if ((int) (distanceInKm*100)/100 == distanceInKm){
                        distance = "(" + ((int) distanceInKm) + " km)";
                    } else {
                        distance = "(" + Utils.getFormattedValue(distanceInKm) + " km)";
                    }
                } else {
                    // The miles branch uses the same whole-number test but does no rounding up.
                    if ((int) (timelyBookingDuration.getDistanceInMiles()*100)/100 == timelyBookingDuration.getDistanceInMiles()) {
                        distance = "(" + ((int) timelyBookingDuration.getDistanceInMiles()) + " miles)";
                    } else {
                        distance = "(" + Utils.getFormattedValue(timelyBookingDuration.getDistanceInMiles()) + " miles)";
                    }
                }
                // A resulting title looks like "2 hours (5 km)".
                titles[i - count] = duration + " " + distance;
            }
        }

        listView_bookingDurations = (ListView) v.findViewById(R.id.listView_bookingDurations);

        // The adapter shows the titles array, while the click handler reads the parallel
        // timelyBookingDurations list, which is final so the anonymous listener can capture it.
        final ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, titles);
        listView_bookingDurations.setAdapter(aa);
        listView_bookingDurations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mListener is set in onAttach, and position equals the list index because both
                // collections were filled in the same order.
                mListener.onTimelyBookingDurationDialogFragmentInteraction(timelyBookingDurations.get(position));
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnTimelyBookingDurationDialogFragmentInteractionListener) {
            mListener = (OnTimelyBookingDurationDialogFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTimelyBookingDurationDialogFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity once detached.
        mListener = null;
    }


    /**
     * Implemented by the hosting activity to receive the duration the user picked.
     */
    public interface OnTimelyBookingDurationDialogFragmentInteractionListener {

        void onTimelyBookingDurationDialogFragmentInteraction(TimelyBookingDuration timelyBookingDuration);
    }
}
