/*
 * Hosts the app's main web view together with an error panel, and wires up page loading,
 * navigation, file picking, downloads, long press and payments for it. open or openWithReferer
 * stores the hosting activity, clears the error flags, attaches and resets the JS bridge helper,
 * then loads the URL with parameters added by UrlHelper. While a page loads, the web and chrome
 * clients set error flags on the panel. When the page finishes, or progress first reaches 100, the
 * panel decides whether the page or the error view is shown. Payment loads go to a PayWebHelper
 * created on first use.
 */
package com.syrenex.app.ui.view.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.xyouxi.dfhuj.R;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.syrenex.app.AppConfig;
import com.syrenex.app.config.AppKeys;
import com.syrenex.app.jsbridge.BridgeJsHandler;
import com.syrenex.app.jsbridge.BridgeWebChromeClient;
import com.syrenex.app.jsbridge.BridgeWebViewClient;
import com.syrenex.app.jsbridge.JsCallback;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lib.common.base.log.Logger;
import lib.common.base.util.UrlHelper;

public class ViewWeb extends RelativeLayout {
    /**
     * Bridge-enabled web view from the inflated layout; all settings and clients below are applied
     * to it.
     */
    private TbsBridgeWebView webView;
    /**
     * False from each open, openWithReferer or reloadWeb until progress first reaches 100.
     */
    private boolean progressComplete;
    private ViewNetWorkDisable noNetworkView;

    /**
     * Null until open or openWithReferer runs; the clients, download listener and long-click
     * handler use it, so they rely on one of those having been called.
     */
    private BaseActivity activity;
    private WebSessionHelper jsBridge;
    /**
     * Created on the first file-picker request and reused after that; handleActivityResult
     * forwards results to it.
     */
    private FileChooser fileChooser;
    /**
     * Created by the first payment load; it adds its own web view to this layout.
     */
    private PayWebHelper payHelper;

    public ViewWeb(Context context) {
        super(context);
        initWebView(context);
    }

    public ViewWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public ViewWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context);
    }

    @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"})
    private void initWebView(Context context) {
        // The layout must contain the webView and noNetwork views, which are looked up right after
        // inflating.
        inflate(context, R.layout.view_web, this);
        webView = findViewById(R.id.webView);

        jsBridge = new WebSessionHelper(webView);
        noNetworkView = findViewById(R.id.noNetwork);
        // Binding also hides the panel, so the page starts visible.
        noNetworkView.bindWebView(this);

        webView.requestFocus();
        //支持脚本执行
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true); // 缩放至屏幕的大小
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + AppConfig.userAgentSuffix);
        Logger.info("UA:" + webView.getSettings().getUserAgentString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /*
             MIXED_CONTENT_ALWAYS_ALLOW,允许从任何来源加载内容，即使起源是不安全的；

             MIXED_CONTENT_NEVER_ALLOW，不允许Https加载Http的内容，即不允许从安全的起源去加载一个不安全的资源；

             MIXED_CONTENT_COMPATIBILITY_MODE，当涉及到混合式内容时，WebView 会尝试去兼容最新Web浏览器的风格
             */
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setBridgeWebViewClient(new BridgeWebViewClient() {
            @Override
            public void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only errors for the main page are flagged; failed sub-resources leave the page
                // shown.
                super.onHttpError(view, request, errorResponse);
                Logger.debug("tag","onReceivedHttpError："+errorResponse.getStatusCode());
                if (request.isForMainFrame()) {
                    noNetworkView.markHttpError();
                }
            }

            @Override
            public boolean onOverrideUrlLoading(WebView view, String url) {
                Logger.debug("tag", "web url:" + url);
                // Non-http URLs are opened as intents in other apps through the application
                // context, which is why FLAG_ACTIVITY_NEW_TASK is added; every such case returns
                // true, so the web view never loads them.
                if(!url.startsWith("http")) {
                    // 唤起
                    try {
                        Intent intent;
                        String lowerUrl = url.toLowerCase(Locale.getDefault());
                        if (lowerUrl.startsWith("android-app://")) {//处理 android-app：// 类型的scheme ，常用于直接启动其他应用的Activity
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                            } else {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            }
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Removing the component and selector keeps the link from naming a
                            // specific target component.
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
                        if (!TextUtils.isEmpty(intent.getScheme())) {// 并不是所有的intent都有scheme（intent://）
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.getApplication().startActivity(intent);
                        }
                    } catch (Exception e) {
                        // 防止intent传参失败而在此崩溃
                        Logger.info("shouldOverrideUrlLoading()-->" + e.getMessage());
                    }
                    //true:表示webview不处理此url
                    return true;
                }
                // 如果链接地址包含xyxopenbrowser，则调至手机浏览器
                if (url.contains("xyxopenbrowser")) {
                    String targetUrl = url.replace("xyxopenbrowser", "");
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(targetUrl));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;

                } else if (new PayTask(activity).payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(H5PayResultModel payResult) {
                        // 记录支付结果和返回地址
                        Logger.debug("tag","alipay result==" + payResult.getResultCode() + "ReturnUrl():" + payResult.getReturnUrl());
                        // 切回主线程加载
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 返回地址不为空时加载
                                if (!TextUtils.isEmpty(payResult.getReturnUrl())) {
                                    webView.loadUrl(payResult.getReturnUrl());
                                }
                            }
                        });
                    }
                })) {
                    // Reached when the Alipay SDK takes the URL; its callback later loads the
                    // return URL on the UI thread if that URL is non-empty.
                    Logger.debug("tag", "alipay url==" + url);
                    return true;
                }
                // Returning false lets the web view load the http URL itself.
                return false;
            }

            @Override
            public void onPageStart(WebView view, String url, Bitmap favicon) {
                super.onPageStart(view, url, favicon);
                Logger.info("web onPageStarted url==" + url);
            }

            @Override
            public void onPageFinish(WebView view, String url) {
                super.onPageFinish(view, url);
                Logger.info("web onPageFinished url==" + url);
                // Errors flagged during this load are applied now, and either the error panel or
                // the page becomes visible.
                noNetworkView.refreshState(activity, url);
            }

            @Override
            public void onLoadError(WebView view, int errorCode, String description, String failingUrl) {
                super.onLoadError(view, errorCode, description, failingUrl);
                Logger.info("web errorCode："+errorCode+",onReceivedError："+description);
                // Only sets the flag; the panel is shown later by refreshState.
                noNetworkView.markNetworkError();
            }
        });

        webView.setJsHandler(new BridgeJsHandler());

        webView.setBridgeWebChromeClient(new BridgeWebChromeClient() {
            @Override
            public void onOpenFileChooser(ValueCallback<Uri> uploadMsgs, String acceptType, String capture) {
                super.onOpenFileChooser(uploadMsgs, acceptType, capture);
                // Shared with onFileChooser, so results from either picker path go through the
                // same FileChooser.
                if (fileChooser == null)
                    fileChooser = new FileChooser(activity);

                fileChooser.open(null, uploadMsgs, acceptType);
            }

            @Override
            public boolean onFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String acceptType = "";
                    int acceptNum = fileChooserParams.getAcceptTypes().length;
                    for (int i = 0; i < acceptNum; i++) {
                        acceptType += fileChooserParams.getAcceptTypes()[i] + ",";
                    }
                    Logger.debug("tag", "acceptType:" + acceptType + ",title:" + fileChooserParams.getTitle() + ",mode:" + fileChooserParams.getMode());
                    if (fileChooser == null)
                        fileChooser = new FileChooser(getActivity());
                    fileChooser.open(filePathCallback, null, acceptType);
                }
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.debug("tag", "web msg:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgress(WebView webView, int newProgress) {
                super.onProgress(webView, newProgress);
                Logger.info("web progress==" + newProgress);
                // Runs refreshState once per load even if progress reports 100 several times; no
                // page URL is passed on this path.
                if(newProgress >= 100 && progressComplete == false) {
                    progressComplete = true;
                    noNetworkView.refreshState(activity, "");
                }
            }

            @Override
            public void onTitle(WebView webView, String title) {
                super.onTitle(webView, title);
                Logger.info("web onReceivedTitle==" + title);
                // android 6.0以下通过title获取
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (title.contains("404")) {
                        noNetworkView.markHttpError();
                    }
                }

            }

        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType, long contentLength) {
                // The web view does not download anything itself; the URL is passed to whichever
                // app handles ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });

        webView.getView().setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The bridge helper is prepared before the hit test is read; WebImageSaver's
                // return value decides whether the long press is consumed.
                jsBridge.prepareLongClick();
                WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                WebImageSaver saver = new WebImageSaver(activity, jsBridge);
                return saver.handleLongPress(hitTestResult);
            }
        });
    }

    public void loadPayUrl(String url, final JsCallback callback) {
        // The first payment call creates the helper, which adds a second web view to this layout;
        // later calls reuse it.
        if (payHelper == null)
            payHelper = new PayWebHelper(this);

        payHelper.loadPayUrl(url, callback);
    }

    public void reset() {
        webView.clearFormData();
        webView.clearHistory();
        // Passing true also removes the cache files on disk.
        webView.clearCache(true);
    }

    public void release() {
        // Exceptions from destroy are caught and printed, so release does not throw during
        // teardown.
        try {
            if (webView != null)
                webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public PayWebHelper getPayHelper() {
        // Null until a payment load has run.
        return payHelper;
    }

    /**
     * 页面加载进度是否已到 100%
     */
    public boolean isPageReady() {
        return progressComplete;
    }

    public boolean isNetworkOk() {
        return !noNetworkView.hasError();
    }

    public boolean hasX5Extension() {
        // False when the view is missing or the X5 extension object is null.
        return webView != null && webView.getX5WebViewExtension() != null;
    }

    /**
     * 支付回调url处理
     */
    public void loadPayCallbackUrl(String url) {
        Logger.info("loadPayCallbackUrl==" + url);
        // Unlike open, this keeps progressComplete, the error flags and the bridge state from the
        // current page.
        webView.loadUrl(UrlHelper.build(AppKeys.urlParams, url));
    }

    public void openWithReferer(BaseActivity baseActivity, String url, String referer) {
        // Reset before loading so that the next progress of 100 refreshes the panel again.
        progressComplete = false;
        url = UrlHelper.build(AppKeys.urlParams, url);
        // The activity is stored before the load starts, because that load's callbacks read it.
        this.activity = baseActivity;
        noNetworkView.clearErrors();
        // The bridge is attached to this activity and view, then reset for the new page.
        jsBridge.attach(baseActivity, this);
        jsBridge.reset();
        Map<String,String> headerMap=new HashMap<String,String>();
        // The Referer header goes only with this first request.
        headerMap.put("Referer",referer);
        webView.loadUrl(url, headerMap);
    }

    public void open(BaseActivity baseActivity, String url) {
        progressComplete = false;
        url = UrlHelper.build(AppKeys.urlParams, url);
        Logger.info("loadUrl==" + url);
        this.activity = baseActivity;
        noNetworkView.clearErrors();
        jsBridge.attach(baseActivity, this);
        jsBridge.reset();
        webView.loadUrl(url);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any file chooser was opened are ignored.
        if (fileChooser != null)
            fileChooser.onActivityResult(requestCode, resultCode, data);
    }

    public void setWebVisibility(int visibility) {
        // Does nothing when the view is missing or already has that visibility.
        if (webView != null && webView.getVisibility()!=visibility)
            webView.setVisibility(visibility);
    }

    public void showNoNetwork() {
        noNetworkView.showError();
    }

    public void reloadWeb() {
        // Error flags are not cleared here; the panel's refresh button clears them before calling
        // this.
        progressComplete = false;
        webView.reload();
        jsBridge.reset();
    }

    /**
     * 添加loadUrl请求 header
     */
    public void loadPayUrlWithReferer(String url, String referer, JsCallback callback) {
        if (payHelper == null)
            payHelper = new PayWebHelper(this);

        // Uses payState 1 in PayWebHelper, which turns on the external-app result tracking.
        payHelper.loadUrlWithReferer(url, referer, callback);
    }
}
