package com.galsalin.passengerapp.utils;

import com.galsalin.passengerapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries the register screen offers for the mobile number, with their dialling codes.
 * Every country shows the same placeholder flag.
 */
public class CountryListContent {

    public static final List<CountryListItem> ITEMS = new ArrayList<CountryListItem>();

    static {
        addItem("Australia", "+61");
        addItem("Canada", "+1");
        addItem("France", "+33");
        addItem("Germany", "+49");
        addItem("India", "+91");
        addItem("Ireland", "+353");
        addItem("Italy", "+39");
        addItem("Mexico", "+52");
        addItem("Netherlands", "+31");
        addItem("Pakistan", "+92");
        addItem("Poland", "+48");
        addItem("Spain", "+34");
        addItem("Turkey", "+90");
        addItem("United Arab Emirates", "+971");
        addItem("United Kingdom", "+44");
        addItem("United States", "+1");
    }

    private static void addItem(String countryName, String countryCode) {
        ITEMS.add(new CountryListItem(R.drawable.country_flag, countryName, countryCode));
    }

    public static class CountryListItem {
        /**
         * A drawable resource id.
         */
        public final int countryFlag;
        public final String countryName;
        /**
         * The dialling code with its leading "+", e.g. "+44".
         */
        public final String countryCode;

        public CountryListItem(int countryFlag, String countryName, String countryCode) {
            this.countryFlag = countryFlag;
            this.countryName = countryName;
            this.countryCode = countryCode;
        }
    }
}
