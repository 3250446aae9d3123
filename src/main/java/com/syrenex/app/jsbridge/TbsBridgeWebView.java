/*
 * An X5 web view with a name-keyed handler table that the page reaches through one injected Bridge
 * object. The page calls call(name, data, callback). The call moves to the UI thread and is looked
 * up in handlers, falling back to defaultHandler, and the answer returns through callJs as
 * callback("answer"). Registering a name again replaces the earlier handler, and handlers must be
 * registered before the page calls them.
 */
package com.syrenex.app.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lib.common.base.log.Logger;

/**
 * 带 JS 桥的 X5 WebView。网页通过 window.AndroidBridge.call(处理器名, 数据, 回调函数名) 调用原生，
 * 处理器的应答以回调函数名("应答") 的形式回到网页。
 */
public class TbsBridgeWebView extends WebView {

    public static final String BRIDGE_NAME = "AndroidBridge";

    private final Map<String, BridgeJsHandler> handlers = new HashMap<>();
    private BridgeJsHandler defaultHandler = new BridgeJsHandler();

    public TbsBridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public TbsBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void setBridgeWebViewClient(BridgeWebViewClient client) {
        setWebViewClient(client);
    }

    public void setBridgeWebChromeClient(BridgeWebChromeClient client) {
        setWebChromeClient(client);
    }

    public void setJsHandler(BridgeJsHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String name, BridgeJsHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * 调用网页函数 function，data 为 null 时不带参数。
     */
    public void callJs(String function, String data) {
        // JSONObject.quote turns the data into an escaped JS string literal. For example,
        // callJs("onAnswer", "ok") runs onAnswer("ok"), and the default handler's empty answer
        // runs onAnswer("").
        evaluateJavascript(function + "(" + (data == null ? "" : JSONObject.quote(data)) + ")", null);
    }

    private class Bridge {

        @JavascriptInterface
        public void call(final String name, final String data, final String callbackFunction) {
            // Javascript interface methods are invoked off the UI thread, so post moves the lookup
            // and the handler onto the view's thread.
            post(() -> {
                BridgeJsHandler handler = handlers.get(name);
                if (handler == null) {
                    Logger.debug("jsbridge", "no handler for " + name);
                    handler = defaultHandler;
                }
                handler.handle(data, result -> callJs(callbackFunction, result));
            });
        }
    }
}
