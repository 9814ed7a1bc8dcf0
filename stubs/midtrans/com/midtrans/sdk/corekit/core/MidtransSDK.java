/*
 * Stand-in for the Midtrans payment SDK, which no registry here serves: only the members that the
 * payment screen calls. It makes no network call.
 */
package com.midtrans.sdk.corekit.core;

import com.midtrans.sdk.corekit.callback.CardTokenCallback;
import com.midtrans.sdk.corekit.models.CardTokenRequest;
import com.midtrans.sdk.corekit.models.TokenDetailsResponse;

import java.util.UUID;

public class MidtransSDK {

    static MidtransSDK instance;

    private final String baseUrl;
    private TransactionRequest transactionRequest;

    MidtransSDK(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static MidtransSDK getInstance() {
        return instance;
    }

    public void setTransactionRequest(TransactionRequest transactionRequest) {
        this.transactionRequest = transactionRequest;
    }

    /**
     * Refuses a card without a number or CVV; otherwise answers a new token made from the client
     * key and the card, with the 3-D Secure page under the base URL when secure is asked for.
     */
    public void getCardToken(CardTokenRequest request, CardTokenCallback callback) {
        if (request.cardNumber.isEmpty()) {
            callback.onFailure(null, "Card number is empty");
            return;
        }
        if (request.cvv.isEmpty()) {
            callback.onFailure(null, "CVV is empty");
            return;
        }
        String tokenId = request.clientKey + "-"
                + request.cardNumber.substring(Math.max(0, request.cardNumber.length() - 4)) + "-" + UUID.randomUUID();
        String redirectUrl = request.secure
                ? baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "token/redirect/" + tokenId : null;
        callback.onSuccess(new TokenDetailsResponse(tokenId, redirectUrl));
    }
}
