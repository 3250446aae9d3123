/*
 * Adapts X5 page callbacks to onXxx hooks for URL override, page start and finish, load errors and
 * HTTP errors. Start and finish run the X5 default first. Both onReceivedError forms feed the same
 * onLoadError hook, so a subclass handles load failures in one place.
 */
package com.syrenex.app.jsbridge;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 把 X5 的页面回调转给子类重写的 onXxx 钩子。
 */
public class BridgeWebViewClient extends WebViewClient {

    /**
     * The default hook returns false, so X5 loads every URL itself unless a subclass takes it
     * over.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        onPageStart(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onPageFinish(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onLoadError(view, errorCode, description, failingUrl);
    }

    /**
     * Failures of subresources such as images or scripts are dropped here; only main-frame errors
     * reach onLoadError.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            // String.valueOf turns a null description into the text "null", so the hook never
            // receives a null description.
            onLoadError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        onHttpError(view, request, errorResponse);
    }

    public boolean onOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStart(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinish(WebView view, String url) {
    }

    public void onLoadError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }
}
