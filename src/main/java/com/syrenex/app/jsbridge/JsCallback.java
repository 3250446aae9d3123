/*
 * Receives the answer string that goes back to the page's callback function.
 */
package com.syrenex.app.jsbridge;

/**
 * 一次网页调用的应答。
 */
public interface JsCallback {

    void onCallBack(String data);
}
