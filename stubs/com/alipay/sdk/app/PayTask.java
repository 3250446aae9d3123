package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Stand-in for Alipay's pay task. There is no billing service here, so every payment stays
 * unpaid: an Alipay pay URL is taken over and answered, off the main thread, as cancelled by the
 * user (6001) with no return URL; any other URL is left to the caller.
 */
public class PayTask {

    private static final String USER_CANCELLED = "6001";

    public PayTask(Activity activity) {
    }

    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, final H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        new Thread(() -> callback.onPayResult(new H5PayResultModel(USER_CANCELLED, null))).start();
        return true;
    }
}
