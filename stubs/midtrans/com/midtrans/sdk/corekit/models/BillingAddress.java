/*
 * Stand-in for the Midtrans payment SDK, which no registry here serves: only the members that the
 * payment screen calls. It makes no network call.
 */
package com.midtrans.sdk.corekit.models;

public class BillingAddress {

    final String firstName, lastName, address, city, postalCode, phone, countryCode;

    public BillingAddress(String firstName, String lastName, String address, String city,
                          String postalCode, String phone, String countryCode) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
        this.city = city;
        this.postalCode = postalCode;
        this.phone = phone;
        this.countryCode = countryCode;
    }
}
