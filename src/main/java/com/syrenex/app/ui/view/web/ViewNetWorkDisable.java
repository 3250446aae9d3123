/*
 * Shows an error panel in place of the page when a load has failed, and switches back to the page
 * otherwise. Two flags, one for network errors and one for main-frame HTTP errors, are set as
 * failures arrive and read by refreshState when loading ends. bindWebView must run before
 * refreshState or showError, because both use the bound ViewWeb.
 */
package com.syrenex.app.ui.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.xyouxi.dfhuj.R;

import com.syrenex.app.ui.base.BaseActivity;

public class ViewNetWorkDisable extends RelativeLayout {

    private Button refreshButton;
    /**
     * Set by markNetworkError and cleared only by clearErrors.
     */
    private boolean networkError;
    private boolean httpError;
    private ViewWeb webView;

    public ViewNetWorkDisable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewNetWorkDisable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_network_disable, this);
        refreshButton = findViewById(R.id.refresh);
    }

    public ViewNetWorkDisable(Context context) {
        super(context);
        initView(context);
    }

    public void bindWebView(final ViewWeb viewWeb) {
        this.webView = viewWeb;

        // Tapping refresh clears both flags and hides the panel before reloading, so the next
        // refreshState judges only the new load.
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearErrors();
                setVisibilityIfChanged(GONE);
                // 重新加载网页
                viewWeb.reloadWeb();
            }
        });
        // The panel starts hidden until an error is shown.
        setVisibility(View.GONE);
    }

    public boolean hasError() {
        return networkError || httpError;
    }

    /**
     * 刷新错误状态
     */
    public void refreshState(BaseActivity baseActivity, String url) {
        // 存在错误标识时显示错误页
        if (networkError || httpError) {
            // Either flag alone counts as a failed load; the activity is told first, then the
            // panel replaces the page.
            baseActivity.onWebLoaded(false, url);
            setVisibilityIfChanged(VISIBLE);
            webView.setWebVisibility(View.GONE);
        } else {
            // With no flag set, the activity is told the load succeeded and the page is shown
            // again.
            baseActivity.onWebLoaded(true, url);
            setVisibilityIfChanged(View.GONE);
            webView.setWebVisibility(View.VISIBLE);
        }
    }

    public void setVisibilityIfChanged(int visibility) {
        if(getVisibility() != visibility) {
            setVisibility(visibility);
        }
    }

    /**
     * 页面错误（主页面 HTTP 错误；Android 6.0 以下为标题含 404）
     */
    public void markHttpError() {
        // Stays set until clearErrors, so one main-frame error during a load is enough to show the
        // panel at the end.
        httpError = true;
    }

    public void markNetworkError() {
        networkError = true;
    }

    /**
     * 刷新或打开新页面时清除错误标识
     */
    public void clearErrors() {
        networkError = false;
        httpError = false;
    }

    public void showError() {
        // Shows the panel right away, without waiting for refreshState.
        setVisibilityIfChanged(VISIBLE);
        // 显示错误后， 不显示WebView
        webView.setWebVisibility(View.GONE);
    }
}
