/*
 * Holds a ViewWeb for an in-app page. checkParams reads the url, which must be non-empty, and
 * animType from the launch intent. initView binds the view, and loadData opens the url. Back is
 * handed to the page as wapClickBack unless the network is reported as not ok, activity results go
 * to the WebView, and the WebView is released on destroy.
 */
package com.syrenex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.xyouxi.dfhuj.R;

import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.web.ViewWeb;
import com.syrenex.app.util.ActivityAnimUtil;

/**
 * 站内网页容器。
 */
public class WebActivity extends BaseActivity {
    /**
     * 页面地址
     */
    private String url;
    private ViewWeb webView;
    /**
     * 关闭页面时使用的动画类型。
     */
    private int animType;


    @Override
    public void close() {
        ActivityAnimUtil.finishWithAnim(this,animType);
    }

    @Override
    public boolean checkParams() {
        url = getIntent().getStringExtra("url");
        // animType defaults to 0 and is reused in close for the finishing animation.
        animType = getIntent().getIntExtra("animType",0);
        return !TextUtils.isEmpty(url);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.viewweb);
    }

    @Override
    public void loadData() {

        webView.open(this,url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView!=null) {
            webView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the page directly only when a WebView exists and reports the network as not
        // ok. Otherwise, including when webView is still null, the page gets wapClickBack unless
        // isBackHandled returns true.
        if (webView !=null && !webView.isNetworkOk()){
            goBack();
        }else {
            if (!isBackHandled()) {
                callJs("wapClickBack", null);
            }
        }
    }

    public void goBack(){
        close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null){
            // The WebView is released only after super.onDestroy has run.
            webView.release();
        }
    }
}
