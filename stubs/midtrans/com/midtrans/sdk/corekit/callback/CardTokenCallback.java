/*
 * Stand-in for the Midtrans payment SDK, which no registry here serves: only the members that the
 * payment screen calls. It makes no network call.
 */
package com.midtrans.sdk.corekit.callback;

import com.midtrans.sdk.corekit.models.TokenDetailsResponse;

public interface CardTokenCallback {

    void onSuccess(TokenDetailsResponse response);

    void onFailure(TokenDetailsResponse response, String reason);

    void onError(Throwable error);
}
