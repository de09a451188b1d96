/*
 * Holds one order as a plain bean of fifteen fields. Each getter or setter only reads or writes
 * its field, with no checks or conversions. Every value except the stops is kept as a string
 * exactly as received, so any parsing of price, time, rating or coordinates falls to whoever reads
 * it.
 */
package com.galsalin.passengerapp.utils;

import java.util.List;

/**
 * One order of the passenger's list. The callers fill it field by field from the order's JSON;
 * ViaLocations is named after the JSON key so that Gson fills it from the same object.
 */
public class RecentOrdersItem {
    /**
     * The fields are package-private and carry the JSON key names. Classes in the utils package
     * can reach them directly, not only through the accessors.
     */
    String OrderId;
    String FromLocation;
    String FromLocationPostcode;
    /**
     * A single string; nothing here splits it into latitude and longitude or checks its form.
     */
    String FromLocationLatLong;
    String ToLocation;
    String ToLocationPostcode;
    String ToLocationLatLong;
    String DateTime;
    /**
     * Kept as text. Utils.getFormattedValue takes a double, so this value would have to be parsed
     * before being formatted there.
     */
    String TotalPrice;
    String State;
    String Rating;
    String PaymentType;
    String RecurringId;
    /**
     * Held beside State as a separate string; this class keeps no link between the two.
     */
    String StateDisplayName;
    /**
     * Null until set or filled. An order without stops may hold null or an empty list, so readers
     * check both.
     */
    List<ViaLocation> ViaLocations;

    /**
     * A stop between pickup and dropoff, as the server sends it: {"Location": "..."}.
     */
    public static class ViaLocation {
        /**
         * A public field with no accessors. Gson matches it to the "Location" key of each element.
         */
        public String Location;
    }

    public String getOrderId() {
        return OrderId;
    }

    public void setOrderId(String orderId) {
        OrderId = orderId;
    }

    public String getFromLocation() {
        return FromLocation;
    }

    public void setFromLocation(String fromLocation) {
        FromLocation = fromLocation;
    }

    public String getFromLocationPostcode() {
        return FromLocationPostcode;
    }

    public void setFromLocationPostcode(String fromLocationPostcode) {
        FromLocationPostcode = fromLocationPostcode;
    }

    public String getFromLocationLatLong() {
        return FromLocationLatLong;
    }

    public void setFromLocationLatLong(String fromLocationLatLong) {
        FromLocationLatLong = fromLocationLatLong;
    }

    public String getToLocation() {
        return ToLocation;
    }

    public void setToLocation(String toLocation) {
        ToLocation = toLocation;
    }

    public String getToLocationPostcode() {
        return ToLocationPostcode;
    }

    public void setToLocationPostcode(String toLocationPostcode) {
        ToLocationPostcode = toLocationPostcode;
    }

    public String getToLocationLatLong() {
        return ToLocationLatLong;
    }

    public void setToLocationLatLong(String toLocationLatLong) {
        ToLocationLatLong = toLocationLatLong;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String dateTime) {
        DateTime = dateTime;
    }

    public String getTotalPrice() {
        return TotalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        TotalPrice = totalPrice;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getRating() {
        return Rating;
    }

    public void setRating(String rating) {
        Rating = rating;
    }

    public String getPaymentType() {
        return PaymentType;
    }

    public void setPaymentType(String paymentType) {
        PaymentType = paymentType;
    }

    public String getRecurringId() {
        return RecurringId;
    }

    public void setRecurringId(String recurringId) {
        RecurringId = recurringId;
    }

    public String getStateDisplayName() {
        return StateDisplayName;
    }

    public void setStateDisplayName(String stateDisplayName) {
        StateDisplayName = stateDisplayName;
    }

    public List<ViaLocation> getViaLocations() {
        // Returns the stored list itself, so changes the caller makes show in this item.
        return ViaLocations;
    }

    public void setViaLocations(List<ViaLocation> viaLocations) {
        // Keeps the reference given, not a copy.
        ViaLocations = viaLocations;
    }
}
