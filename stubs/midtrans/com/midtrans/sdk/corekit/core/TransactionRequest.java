/*
 * Stand-in for the Midtrans payment SDK, which no registry here serves: only the members that the
 * payment screen calls. It makes no network call.
 */
package com.midtrans.sdk.corekit.core;

import com.midtrans.sdk.corekit.models.BillingAddress;
import com.midtrans.sdk.corekit.models.CustomerDetails;
import com.midtrans.sdk.corekit.models.ItemDetails;

import java.util.ArrayList;

public class TransactionRequest {

    final String orderId;
    final long amount;
    CustomerDetails customerDetails;
    ArrayList<ItemDetails> itemDetails;
    ArrayList<BillingAddress> billingAddresses;

    public TransactionRequest(String orderId, long amount) {
        this.orderId = orderId;
        this.amount = amount;
    }

    public void setCustomerDetails(CustomerDetails customerDetails) {
        this.customerDetails = customerDetails;
    }

    public void setItemDetails(ArrayList<ItemDetails> itemDetails) {
        this.itemDetails = itemDetails;
    }

    public void setBillingAddressArrayList(ArrayList<BillingAddress> billingAddresses) {
        this.billingAddresses = billingAddresses;
    }
}
