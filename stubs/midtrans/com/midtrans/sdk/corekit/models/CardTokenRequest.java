/*
 * Stand-in for the Midtrans payment SDK, which no registry here serves: only the members that the
 * payment screen calls. It makes no network call.
 */
package com.midtrans.sdk.corekit.models;

public class CardTokenRequest {

    public final String cardNumber, cvv, month, year, clientKey;
    public boolean secure;
    public String bank;
    public long grossAmount;

    public CardTokenRequest(String cardNumber, String cvv, String month, String year, String clientKey) {
        this.cardNumber = cardNumber;
        this.cvv = cvv;
        this.month = month;
        this.year = year;
        this.clientKey = clientKey;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setGrossAmount(long grossAmount) {
        this.grossAmount = grossAmount;
    }
}
