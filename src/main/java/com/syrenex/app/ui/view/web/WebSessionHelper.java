/*
 * Binds one bridge web view to its page. The constructor registers the named handlers. attach must
 * run before the page calls them, because they reach the page and ViewWeb through the fields it
 * sets. The page's onPause and onResume are forwarded here: pause marks a pay result ready and
 * resume reports it, unless a pending permission round trip claims that resume first. Handlers
 * that do not pass the callback on leave the page's call unanswered.
 */
package com.syrenex.app.ui.view.web;

import android.os.Bundle;

import com.syrenex.app.jsbridge.BridgeJsHandler;
import com.syrenex.app.jsbridge.JsCallback;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.PayActivity;
import com.syrenex.app.ui.WebActivity;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.util.ActivityAnimUtil;

import org.json.JSONException;
import org.json.JSONObject;

import lib.common.base.event.EventBus;

/**
 * 一个 {@link ViewWeb} 的网页会话：注册网页可调用的处理器，并随所在页面的恢复/暂停处理权限往返与支付结果。
 */
public class WebSessionHelper {

    /** 网页通知清理数据并重新加载首页的事件，p1：清除 Cookie，p2：清除用户数据。 */
    public static final int EVENT_WEB_RESULT = 15;

    private final TbsBridgeWebView webView;
    /**
     * Null until attach; the handlers dereference activity and viewWeb without checking.
     */
    private BaseActivity activity;
    private ViewWeb viewWeb;
    /**
     * Set by getDeviceInfo for its permission round trip; reset and prepareLongClick clear it.
     */
    private PendingFlag pendingFlag;

    public WebSessionHelper(TbsBridgeWebView webView) {
        this.webView = webView;
        registerHandlers();
    }

    public void attach(BaseActivity activity, ViewWeb viewWeb) {
        this.activity = activity;
        this.viewWeb = viewWeb;
        // Registering on the page is what lets BaseActivity forward lifecycle, back and callJs
        // here.
        activity.setWebSession(this);
    }

    public void setPendingFlag(PendingFlag pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public void reset() {
        pendingFlag = null;
    }

    public void prepareLongClick() {
        pendingFlag = null;
    }

    public void callJs(String function, String data) {
        webView.callJs(function, data);
    }

    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void onResume() {
        // A true result means this resume is the return from a permission dialog, so no pay result
        // is reported for it. The flag itself stays set for later resumes.
        if (pendingFlag != null && pendingFlag.consumePendingFlag()) {
            return;
        }
        if (viewWeb != null && viewWeb.getPayHelper() != null) {
            viewWeb.getPayHelper().notifyPayResult();
        }
    }

    /**
     * Pause only marks the result; reporting it is left to the following onResume.
     */
    public void onPause() {
        if (viewWeb != null && viewWeb.getPayHelper() != null) {
            viewWeb.getPayHelper().markResultReady();
        }
    }

    /**
     * Bad or null JSON yields an empty object, so the opt reads that follow fall back to "", 0 or
     * false.
     */
    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * Copies each named key as a string extra, using "" when it is absent, and passes animType,
     * using 0 when absent. For example, {"url":"u","animType":1} sent to openWeb gives the extra
     * url=u and animation 1.
     */
    private void openPage(Class<?> page, JSONObject params, String... keys) {
        Bundle extras = new Bundle();
        for (String key : keys) {
            extras.putString(key, params.optString(key));
        }
        ActivityAnimUtil.startActivityWithAnim(activity, page, params.optInt("animType"), extras);
    }

    private void registerHandlers() {
        webView.registerHandler("getDeviceInfo", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                // The requester both answers the page and acts as the pending flag, so the resume
                // after its permission dialog goes to it rather than to the pay path.
                DeviceInfoRequester requester = new DeviceInfoRequester(activity, callback);
                setPendingFlag(requester);
                requester.requestDeviceInfo();
            }
        });
        webView.registerHandler("saveImage", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                new WebImageSaver(activity, WebSessionHelper.this).saveFromUrl(data);
            }
        });
        webView.registerHandler("pay", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                // The raw data string is the pay URL, and the callback is handed on for ViewWeb to
                // answer.
                viewWeb.loadPayUrl(data, callback);
            }
        });
        webView.registerHandler("payWithReferer", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                JSONObject params = parse(data);
                // Missing url or referer keys become "", since parse never returns null.
                viewWeb.loadPayUrlWithReferer(params.optString("url"), params.optString("referer"), callback);
            }
        });
        webView.registerHandler("openWeb", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                openPage(WebActivity.class, parse(data), "url");
            }
        });
        webView.registerHandler("openPay", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                openPage(PayActivity.class, parse(data), "url", "referer");
            }
        });
        webView.registerHandler("privacyResult", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                JSONObject params = parse(data);
                activity.onPrivacyResult(params.optBoolean("cancelInstall"), params.optString("hashParam"));
            }
        });
        webView.registerHandler("webResult", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                JSONObject params = parse(data);
                // Flags arrive as ints with 1 meaning clear; a missing key posts 0.
                EventBus.getInstance().post(EVENT_WEB_RESULT, params.optInt("isClearCookies"), params.optInt("isClearUserData"), null);
            }
        });
        webView.registerHandler("close", new BridgeJsHandler() {
            @Override
            public void handle(String data, JsCallback callback) {
                activity.close();
            }
        });
    }
}
