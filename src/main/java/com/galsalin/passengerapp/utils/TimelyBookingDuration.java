/*
 * Holds a trip duration in whole minutes and a distance in miles as mutable values with plain
 * getters and setters, and checks neither value.
 */
package com.galsalin.passengerapp.utils;

public class TimelyBookingDuration {
    int DurationInMinutes;
    double DistanceInMiles;
    public int getDurationInMinutes() {
        return DurationInMinutes;
    }

    public void setDurationInMinutes(int durationInMinutes) {
        DurationInMinutes = durationInMinutes;
    }

    public double getDistanceInMiles() {
        return DistanceInMiles;
    }

    public void setDistanceInMiles(double distanceInMiles) {
        DistanceInMiles = distanceInMiles;
    }


}
