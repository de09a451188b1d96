/*
 * Holds the result of the timely-booking settings request: one operator-wide settings object, a
 * unit string, and a list of per-vehicle-type uplift entries. The outer class only stores and
 * returns these three values through getters and setters and does no parsing or arithmetic. Both
 * nested types are non-static inner classes, so each instance needs an enclosing payload instance
 * to be created.
 */
package com.galsalin.passengerapp.utils;

import java.util.ArrayList;

public class GetTimelyBookingSettingsPayload {
    /**
     * The field has the same name as its type, so where a name could be a variable or a type, as
     * in the setter's assignment, Java reads it as this field.
     */
    OperatorTimelyBookingSetting OperatorTimelyBookingSetting;
    String OperatorUnit;
    ArrayList<OperatorTimelyBookingRateUplift> OperatorTimelyBookingRateUplifts;

    public OperatorTimelyBookingSetting getOperatorTimelyBookingSetting() {
        return OperatorTimelyBookingSetting;
    }

    public void setOperatorTimelyBookingSetting(OperatorTimelyBookingSetting operatorTimelyBookingSetting) {
        OperatorTimelyBookingSetting = operatorTimelyBookingSetting;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this payload; it
     * is null until the setter assigns a list.
     */
    public ArrayList<OperatorTimelyBookingRateUplift> getOperatorTimelyBookingRateUplifts() {
        return OperatorTimelyBookingRateUplifts;
    }

    public void setOperatorTimelyBookingRateUplifts(ArrayList<OperatorTimelyBookingRateUplift> operatorTimelyBookingRateUplifts) {
        OperatorTimelyBookingRateUplifts = operatorTimelyBookingRateUplifts;
    }

    public String getOperatorUnit() {
        return OperatorUnit;
    }

    public void setOperatorUnit(String operatorUnit) {
        OperatorUnit = operatorUnit;
    }

    /**
     * Operator-wide pricing and timing values, all primitives, so any value never set reads as 0
     * rather than null.
     */
    public class OperatorTimelyBookingSetting {
        int Id;
        int OperatorId;
        int BlockDuration;
        double PerBlockPrice;
        double PerBlockAllowedDistance;
        int MinBookingTime;
        int InclusiveWaitingTime;
        double PerMinuteWaitingTimePrice;
        double PerMileDistancePrice;

        public int getId() {
            return Id;
        }

        public void setId(int id) {
            Id = id;
        }

        public int getOperatorId() {
            return OperatorId;
        }

        public void setOperatorId(int operatorId) {
            OperatorId = operatorId;
        }

        public int getBlockDuration() {
            return BlockDuration;
        }

        public void setBlockDuration(int blockDuration) {
            BlockDuration = blockDuration;
        }

        public double getPerBlockPrice() {
            return PerBlockPrice;
        }

        public void setPerBlockPrice(double perBlockPrice) {
            PerBlockPrice = perBlockPrice;
        }

        public double getPerBlockAllowedDistance() {
            return PerBlockAllowedDistance;
        }

        public void setPerBlockAllowedDistance(double perBlockAllowedDistance) {
            PerBlockAllowedDistance = perBlockAllowedDistance;
        }

        public int getMinBookingTime() {
            return MinBookingTime;
        }

        public void setMinBookingTime(int minBookingTime) {
            MinBookingTime = minBookingTime;
        }

        public int getInclusiveWaitingTime() {
            return InclusiveWaitingTime;
        }

        public void setInclusiveWaitingTime(int inclusiveWaitingTime) {
            InclusiveWaitingTime = inclusiveWaitingTime;
        }

        public double getPerMinuteWaitingTimePrice() {
            return PerMinuteWaitingTimePrice;
        }

        public void setPerMinuteWaitingTimePrice(double perMinuteWaitingTimePrice) {
            PerMinuteWaitingTimePrice = perMinuteWaitingTimePrice;
        }

        public double getPerMileDistancePrice() {
            return PerMileDistancePrice;
        }

        public void setPerMileDistancePrice(double perMileDistancePrice) {
            PerMileDistancePrice = perMileDistancePrice;
        }
    }

    /**
     * One uplift entry, tied to an operator id and a vehicle type string.
     */
    public class OperatorTimelyBookingRateUplift {
        int Id;
        int OperatorId;
        String VehicleType;
        /**
         * Unlike the other numeric fields this is a boxed Double, so it stays null when never set,
         * and code that unboxes the getter's result must allow for that.
         */
        Double UpliftPercent;

        public int getId() {
            return Id;
        }

        public void setId(int id) {
            Id = id;
        }

        public int getOperatorId() {
            return OperatorId;
        }

        public void setOperatorId(int operatorId) {
            OperatorId = operatorId;
        }

        public String getVehicleType() {
            return VehicleType;
        }

        public void setVehicleType(String vehicleType) {
            VehicleType = vehicleType;
        }

        public Double getUpliftPercent() {
            return UpliftPercent;
        }

        public void setUpliftPercent(Double upliftPercent) {
            UpliftPercent = upliftPercent;
        }
    }
}
