package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Stand-in for Alipay's H5 pay callback (no billing service here).
 */
public interface H5PayCallback {

    void onPayResult(H5PayResultModel payResult);
}
