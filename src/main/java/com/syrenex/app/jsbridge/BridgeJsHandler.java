package com.syrenex.app.jsbridge;

/**
 * 处理一次网页调用。按名称注册的处理器重写 {@link #handle}；未注册名称的调用由
 * {@link TbsBridgeWebView#setJsHandler} 设置的处理器应答，默认应答空结果。
 */
public class BridgeJsHandler {

    /**
     * The default reply is an empty string, so the page's callback still runs, as callback("").
     */
    public void handle(String data, JsCallback callback) {
        callback.onCallBack("");
    }
}
