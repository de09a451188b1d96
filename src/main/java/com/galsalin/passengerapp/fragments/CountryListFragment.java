/*
 * Holds the country list dialog, shown as a list or a grid. newInstance puts the column count in
 * the arguments, which onCreate reads back. It sets the listener on the field directly, because a
 * listener cannot be put in a Bundle. onCreateView then picks the layout manager and hands
 * CountryListContent.ITEMS and the listener to the adapter.
 */
package com.galsalin.passengerapp.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.CountryListContent;
import com.galsalin.passengerapp.utils.MyCountryRecyclerViewAdapter;

/**
 * Dialog listing the countries of CountryListContent with flag, name and dialling code. A tap on a
 * row goes to the listener given to newInstance, which closes the dialog.
 */
public class CountryListFragment extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the column count and onCreate reads it.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    private int mColumnCount = 1;

    private OnListFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this empty constructor, which is why the column
     * count travels in the arguments.
     */
    public CountryListFragment() {
    }

    /**
     * One column gives a plain list; more give a grid of that many columns.
     */
    public static CountryListFragment newInstance(int columnCount, OnListFragmentInteractionListener listener) {
        CountryListFragment fragment = new CountryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        if (getArguments() != null) {
            // getInt gives 0 when the key is absent, which onCreateView treats as one column.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // A count of 1 or less, including 0 or a negative one, gives a vertical list; 3 gives a
        // grid of three columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), mColumnCount));
        }
        recyclerView.setAdapter(new MyCountryRecyclerViewAdapter(CountryListContent.ITEMS, mListener));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener stops the fragment from holding on to the host once detached.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CountryListContent.CountryListItem item);
    }
}
