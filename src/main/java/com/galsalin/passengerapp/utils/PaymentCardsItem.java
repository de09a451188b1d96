/*
 * Holds one entry of the payment methods list as plain fields with getters and setters, which do
 * no checking.
 */
package com.galsalin.passengerapp.utils;

/**
 * One row of the payment methods list: a saved card, or Cash or Account, which carry only a
 * brand.
 */
public class PaymentCardsItem {
    /**
     * Fields are package-private, so other classes in this package may read and write them without
     * the accessors.
     */
    String cardId;
    String cardBrand;
    String cardNumberLast4;
    /**
     * Expiry month and year are kept as strings, exactly as set.
     */
    String month;
    String year;
    String imageUrl;
    /**
     * Both flags start false until their setters are called.
     */
    boolean isDefault;
    boolean isExpired;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getCardNumberLast4() {
        return cardNumberLast4;
    }

    public void setCardNumberLast4(String cardNumberLast4) {
        this.cardNumberLast4 = cardNumberLast4;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }
}
