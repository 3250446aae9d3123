/*
 * Adapts the X5 browser callbacks to plain onXxx hooks, so a subclass overrides only the hooks it
 * needs and the X5 defaults still run. File chooser calls go straight to their hook, while
 * progress and title first run the X5 default and then the hook.
 */
package com.syrenex.app.jsbridge;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 把 X5 的浏览器回调转给子类重写的 onXxx 钩子。
 */
public class BridgeWebChromeClient extends WebChromeClient {

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        onOpenFileChooser(uploadMsg, acceptType, capture);
    }

    /**
     * The default onFileChooser returns false, which tells X5 the chooser was not handled, so
     * filePathCallback must then be neither kept nor answered.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return onFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        super.onProgressChanged(webView, progress);
        onProgress(webView, progress);
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        onTitle(webView, title);
    }

    public void onOpenFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    }

    public boolean onFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return false;
    }

    public void onProgress(WebView webView, int progress) {
    }

    public void onTitle(WebView webView, String title) {
    }
}
