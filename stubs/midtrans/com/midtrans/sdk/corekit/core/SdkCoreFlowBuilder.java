/*
 * Stand-in for the Midtrans payment SDK, which no registry here serves: only the members that the
 * payment screen calls. It makes no network call.
 */
package com.midtrans.sdk.corekit.core;

import android.content.Context;

public class SdkCoreFlowBuilder {

    private final String baseUrl;

    private SdkCoreFlowBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static SdkCoreFlowBuilder init(Context context, String clientKey, String baseUrl) {
        return new SdkCoreFlowBuilder(baseUrl);
    }

    public SdkCoreFlowBuilder enableLog(boolean enableLog) {
        return this;
    }

    public void buildSDK() {
        MidtransSDK.instance = new MidtransSDK(baseUrl);
    }
}
