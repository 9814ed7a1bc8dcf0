/*
 * Stand-in for the Midtrans payment SDK, which no registry here serves: only the members that the
 * payment screen calls. It makes no network call.
 */
package com.midtrans.sdk.corekit.models;

public class TokenDetailsResponse {

    private final String tokenId, redirectUrl;

    public TokenDetailsResponse(String tokenId, String redirectUrl) {
        this.tokenId = tokenId;
        this.redirectUrl = redirectUrl;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
