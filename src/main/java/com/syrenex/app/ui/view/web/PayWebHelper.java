/*
 * Runs payment pages in a second web view that it creates and places at the back of the given
 * ViewWeb, and reports the outcome to the page through a JsCallback. loadPayUrl and
 * loadUrlWithReferer store the callback, set payState to 2 and 1 respectively, and load the URL.
 * The web client hands non-http links to other apps and lets the Alipay SDK take over its payment
 * URLs, whose result is posted back on the UI thread. In the referer flow, launching an external
 * app sets payStarted, markResultReady then sets resultReady, and notifyPayResult sends
 * {"result":1} and resets; the three steps only take effect in that order.
 */
package com.syrenex.app.ui.view.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.syrenex.app.AppConfig;
import com.syrenex.app.jsbridge.BridgeWebViewClient;
import com.syrenex.app.jsbridge.JsCallback;
import com.syrenex.app.jsbridge.TbsBridgeWebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lib.common.base.log.Logger;

public class PayWebHelper {
    private final TbsBridgeWebView webView;
    private final ViewWeb viewWeb;

    // 支付结果
    private int payState;
    /**
     * Set when an external app is launched while payState is 1; resetPayState leaves it unchanged.
     */
    private boolean payStarted;
    /**
     * Set by markResultReady; notifyPayResult only reports while this is true.
     */
    private boolean resultReady;
    /**
     * Callback from the latest load call; the Alipay result is only delivered when it is non-null.
     */
    private JsCallback jsCallback;


    public PayWebHelper(ViewWeb viewWeb) {
        this.viewWeb = viewWeb;
        webView = new TbsBridgeWebView(viewWeb.getContext());

        // Index 0 puts this view behind the layout's other children; it spans the full width and
        // is 50 pixels tall.
        viewWeb.addView(webView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 50));
        initWebView();
    }

    /**
     * Puts payState back to 0 and clears resultReady, so markResultReady and notifyPayResult do
     * nothing until a new referer load sets payState to 1.
     */
    private void resetPayState() {
        payState = 0;
        resultReady = false;
    }

    private void initWebView() {
        webView.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true); // 缩放至屏幕的大小
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Uses the same settings and user-agent suffix as the main web view in ViewWeb.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + AppConfig.userAgentSuffix);
        Logger.info("pay UA:" + webView.getSettings().getUserAgentString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources inside https pages.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        setupWebClient();
        setupDownloadListener();
    }

    private void setupDownloadListener() {
        // Download requests reach this listener, but it does nothing with them.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
            }
        });
    }

    private void setupWebClient() {
        webView.setBridgeWebViewClient(new BridgeWebViewClient() {
            @Override
            public boolean onOverrideUrlLoading(WebView view, String url) {
                Logger.debug("pay", "shouldOverrideUrlLoading url-->" + url);
                // Any non-http scheme is handed to another app and never loaded here; the method
                // returns true even when no intent can be built or started.
                if(!url.startsWith("http")) {
                    // 唤起
                    try {
                        Intent intent;
                        String lowerUrl = url.toLowerCase(Locale.getDefault());
                        if (lowerUrl.startsWith("android-app://")) {//处理 android-app：// 类型的scheme ，常用于直接启动其他应用的Activity
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                // Parses android-app URIs with their own flag where the platform
                                // supports it; older versions fall back to intent-scheme parsing.
                                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                            } else {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            }
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Clearing the component and selector stops the link from naming a
                            // specific target, so the activity is resolved from action, data and
                            // the BROWSABLE category.
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else if (lowerUrl.startsWith("intent")){
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }
                        // Intents without a scheme are not started and fall through to the final
                        // return true.
                        if (!TextUtils.isEmpty(intent.getScheme())) {// 并不是所有的intent都有scheme（intent://）
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Only a referer load (payState 1) records that an external payment
                            // app was opened.
                            if (payState == 1)
                                payStarted = true;

                            viewWeb.getContext().startActivity(intent);
                            // After handing the link to another app, the helper's own page is
                            // replaced through clearPage.
                            clearPage();
                            //true:表示webview不处理此url
                            return true;
                        }
                    } catch (Exception e) {
                        // 防止intent传参失败而在此崩溃
                        Logger.info("shouldOverrideUrlLoading()-->" + e.getMessage());
                    }
                    return true;
                }

                Logger.debug("pay", "check alipay");
                // 如果是支付宝，由支付宝完成打开
                if (new PayTask(viewWeb.getActivity()).payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel payResult) {
                        final String resultCode = payResult.getResultCode();
                        // An empty return URL becomes the JSON literal "", and any other is quoted
                        // and escaped; for example, result code 100 with no return URL gives
                        // {"result":100,"returnUrl":""}.
                        final String returnUrl = TextUtils.isEmpty(payResult.getReturnUrl())?"\"\"":JSONObject.quote(payResult.getReturnUrl());
                        Logger.debug("pay","alipay result==" + resultCode);

                        // 切回主线程回调
                        viewWeb.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (jsCallback != null) {
                                    Logger.verbose("{\"result\":" + resultCode + ",\"returnUrl\":" + returnUrl + "}");
                                    jsCallback.onCallBack("{\"result\":" + resultCode + ",\"returnUrl\":" + returnUrl + "}");
                                    resetPayState();
                                }
                            }
                        });
                    }
                })) {
                    Logger.debug("pay", "alipay url==" + url);
                    return true;
                }
                // Neither an app link nor an Alipay URL, so the bridge client's default handling
                // applies.
                return super.onOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStart(WebView view, String url, Bitmap favicon) {
                Logger.debug("pay", "onPageStarted url-->" + url);
                super.onPageStart(view, url, favicon);
            }

            @Override
            public void onLoadError(WebView webView, int errorCode, String description, String failingUrl) {
                Logger.debug("pay", "onReceivedError111 description-->" + description);
                super.onLoadError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinish(WebView webView, String url) {
                Logger.debug("pay", "onPageFinished url-->" + url);
                super.onPageFinish(webView, url);
            }
        });
    }

    public void loadPayUrl(String url, final JsCallback callback) {
        jsCallback = callback;
        // payState 2 marks a plain load: external launches do not set payStarted, and
        // notifyPayResult does not report.
        payState = 2;
        webView.loadUrl(url);
    }

    /**
     * 已跳转外部支付且结果就绪时通知页面
     */
    public void notifyPayResult() {
        if (payState == 1 && resultReady) {
            // Sends a fixed result of 1, then clears payState and resultReady so this fires only
            // once per payment.
            jsCallback.onCallBack("{\"result\":1}");
            resetPayState();
        }
    }

    /**
     * Counts only after a referer load has launched an external app; earlier calls are ignored.
     */
    public void markResultReady() {
        if (payState == 1 && payStarted) {
            resultReady = true;
        }
    }

    public void clearPage() {
        webView.loadUrl("");
    }


    public void loadUrlWithReferer(String url, String referer,final JsCallback callback) {
        jsCallback = callback;
        Map<String,String> headerMap = new HashMap<String,String>();
        // The Referer header is sent only with this first request.
        headerMap.put("Referer",referer);
        // payState 1 turns on the external-app tracking that markResultReady and notifyPayResult
        // depend on.
        payState = 1;
        webView.loadUrl(url, headerMap);
    }
}
