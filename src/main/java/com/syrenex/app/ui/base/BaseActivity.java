/*
 * Base page whose onCreate runs checkParams, initView and loadData in that order, and finishes
 * early when checkParams returns false. Each created page becomes currentActivity and enters
 * ActivityStack, and it leaves the stack in onDestroy. Once a WebSessionHelper attaches itself,
 * the page forwards resume, pause, back and JS calls to it. With no session attached, those calls
 * do nothing.
 */
package com.syrenex.app.ui.base;

import android.app.Activity;
import android.os.Bundle;

import com.fc.tjlib.permission.PermissionUtils;
import com.syrenex.app.ui.view.web.WebSessionHelper;

/**
 * 页面基类：参数检查 → 初始化视图 → 加载数据，并把网页会话与页面生命周期连接起来。
 */
public abstract class BaseActivity extends Activity {

    public static BaseActivity currentActivity;
    private WebSessionHelper webSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        ActivityStack.add(this);
        // A page that fails checkParams is already in ActivityStack at this point; its onDestroy
        // removes it again.
        if (!checkParams()) {
            finish();
            return;
        }
        initView(savedInstanceState);
        loadData();
    }

    public abstract boolean checkParams();

    public abstract void initView(Bundle savedInstanceState);

    public abstract void loadData();

    public abstract void close();

    public boolean isHomePage() {
        return false;
    }

    public void setWebSession(WebSessionHelper webSession) {
        this.webSession = webSession;
    }

    public void callJs(String function, String data) {
        if (webSession != null) {
            webSession.callJs(function, data);
        }
    }

    /**
     * 网页可以后退时后退并返回 true。
     */
    public boolean isBackHandled() {
        // Returns false when there is no session or the web history cannot go back, so the caller
        // handles the back key itself.
        return webSession != null && webSession.goBack();
    }

    public void onPrivacyResult(boolean cancelInstall, String hashParam) {
    }

    public void onWebLoaded(boolean success, String url) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webSession != null) {
            webSession.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webSession != null) {
            webSession.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the answer to PermissionUtils after the platform default so that library can
        // match it to its pending request.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.remove(this);
    }
}
