/*
 * Holds a ViewWeb for a payment page. checkParams reads url, referer and animType from the launch
 * intent and requires a url. initView then binds the view, and loadData opens the url with the
 * referer. Each resume sets AppKeys.payPageShown. A resume that follows any pause closes the page
 * with the intent's animation, and the WebView is released on destroy.
 */
package com.syrenex.app.ui;

import android.os.Bundle;
import android.text.TextUtils;

import cn.xyouxi.dfhuj.R;

import com.syrenex.app.config.AppKeys;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.web.ViewWeb;
import com.syrenex.app.util.ActivityAnimUtil;

/**
 * 支付页面容器。
 */
public class PayActivity extends BaseActivity {
    /**
     * 页面地址
     */
    private String url;
    /**
     * 来源页地址。
     */
    private String referer;
    /**
     * 关闭页面时使用的动画类型。
     */
    private int animType;
    private ViewWeb webView;

    public void goBack(){
        close();
    }

    /**
     * 页面是否进入过后台。
     */
    private boolean wasPaused;
    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including one caused by another screen opening on top, marks the page, so the
        // next resume closes it.
        wasPaused = true;
    }
    @Override
    protected  void onResume() {
        super.onResume();
        // This is set before the close check, so it is true even on the resume that closes the
        // page.
        AppKeys.payPageShown = true;
        // 从后台返回时关闭支付页
        if (wasPaused) {
            wasPaused = false;
            close();
        }
    }
    @Override
    public void onBackPressed() {
        // Back always closes the page, without offering the key to the web content.
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null){
            webView.release();
        }
    }

    @Override
    public void close() {
        ActivityAnimUtil.finishWithAnim(this,animType);
    }

    @Override
    public boolean checkParams() {
        url = getIntent().getStringExtra("url");
        referer = getIntent().getStringExtra("referer");
        animType = getIntent().getIntExtra("animType",0);
        // Returns false only for a missing or empty url. referer may be null, and animType
        // defaults to 0.
        return !TextUtils.isEmpty(url);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.viewweb);
    }

    @Override
    public void loadData() {
        webView.openWithReferer(this, url, referer);
    }

}
