/*
 * Drives startup for the game page. initView binds the views and starts the foreground service,
 * loadData reads the push extra and shows the welcome view, and each onResume records the screen
 * size, checks AppKeys and restarts the permission flow. That flow goes through OaidPemLoader on
 * Android 10+ and then into the storage permission request. Once permission is granted,
 * initX5AndLoad collects device ids, stores the result as pageParam and calls startMainFlow, which
 * opens AppConfig.homeUrl plus pageParam. EventBus events for the X5 result and the web result
 * call showWebView again, and the loadStarted flag keeps the page from loading twice.
 * onPrivacyResult hides the welcome view after its remaining stay time and forwards any push data
 * to the page.
 */
package com.syrenex.app.ui;

import lib.common.base.app.AppInfoProvider;
import lib.common.base.log.Logger;
import lib.common.base.event.EventBus;
import lib.common.base.event.EventListener;
import lib.common.base.util.ScreenUtils;
import lib.common.base.util.SharedPrefs;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.xyouxi.dfhuj.R;

import com.fc.tjlib.permission.PermissionCallback;
import com.fc.tjlib.permission.PermissionUtils;
import com.tencent.smtt.sdk.CookieManager;
import com.umeng.analytics.MobclickAgent;
import com.syrenex.app.AppConfig;
import com.syrenex.app.config.AppKeys;
import com.syrenex.app.ui.base.ActivityStack;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.ViewWelcome;
import com.syrenex.app.ui.view.dialog.ConfirmDialog;
import com.syrenex.app.ui.view.dialog.DialogCallback;
import com.syrenex.app.ui.view.web.ViewWeb;
import com.syrenex.app.ui.view.web.WebSessionHelper;
import com.syrenex.app.util.ActivityAnimUtil;
import com.syrenex.app.util.AppInitializer;
import com.syrenex.app.util.DeviceInfoReporter;
import com.syrenex.app.util.OaidPemLoader;
import com.syrenex.app.util.WelcomeManager;

import java.util.List;
import java.util.Locale;

/**
 * 应用主入口 Activity，承载启动流程与游戏页面加载：
 * <ul>
 *   <li>启动/欢迎页展示与权限申请流程</li>
 *   <li>承载 {@link ViewWeb} 加载游戏页面</li>
 *   <li>处理返回键、Activity 结果、推送数据下发等</li>
 * </ul>
 */
public class MainActivity extends BaseActivity implements EventListener, Handler.Callback {

    /**
     * Set by showWebView and cleared only in onWebResult. While it is true, later showWebView
     * calls from the X5 event or the delayed runnable do nothing.
     */
    private boolean loadStarted;
    /**
     * True only until the first proceedAfterPermissions call. This keeps the storage request to
     * once per activity instance, even though onResume restarts the flow each time.
     */
    private boolean permissionCheckNeeded = true;
    private RelativeLayout webParent;
    private RelativeLayout permissionLayout;

    private ViewWeb webView;
    private ViewWelcome welcomeView;
    /**
     * Set from the DeviceInfoReporter callback and appended as-is to AppConfig.homeUrl for each
     * home-page load.
     */
    private String pageParam;
    private Handler handler;
    /**
     * Set when the user is sent to system settings. The next proceedAfterPermissions call, reached
     * through onResume, consumes it and requests storage permission again.
     */
    private boolean permissionPending;
    /**
     * Created once and reused. loadPem is called again on every resume on Android 10+.
     */
    private OaidPemLoader pemLoader;
    /**
     * 启动 Intent 携带的推送透传数据，在欢迎流程结束后下发到网页。
     */
    private String pushData;

    /**
     * 检查 AppKeys 配置是否齐全；任一缺失则无法继续运行。
     */
    private boolean isConfigured() {
        // TextUtils.isEmpty treats null and "" the same, so either value in either key fails the
        // check.
        return !TextUtils.isEmpty(AppKeys.gameKey) && !TextUtils.isEmpty(AppKeys.gameCode);
    }

    /**
     * 启动权限流程：Android 10+ 先经 OaidPemLoader 处理，否则直接进入下一步。
     */
    private void startPermissionFlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            if (pemLoader == null){
                // On Android 10+ the flow continues only when onPemReady fires. onPemLoaded is
                // ignored here.
                pemLoader = new OaidPemLoader(this, new OaidPemLoader.PemListener() {
                    @Override
                    public void onPemReady() {
                        proceedAfterPermissions();
                    }

                    @Override
                    public void onPemLoaded(int flag, String pem) {

                    }
                });
            }
            pemLoader.loadPem();
        }else {
            proceedAfterPermissions();
        }
    }
    /**
     * 网络类型为 WiFi 时延迟 500ms 重新加载首页。
     */
    private void loadWebIfWifi(String networkType){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The network type is checked inside the runnable, so the 500 ms wait happens even
                // when nothing loads. For example, "WIFI" lowercases to "wifi" and matches, while
                // "4g" does not.
                if(networkType.toLowerCase(Locale.getDefault()).contains("wifi")){
                    webView.open(MainActivity.this,AppConfig.homeUrl+ pageParam);
                }
            }
        },500);
    }

    /**
     * 推送数据非空且不是 "emptyData" 时下发到网页。
     */
    private void handlePushData(String data){
        // The literal "emptyData" counts as no data, the same as null or an empty string.
        if (!TextUtils.isEmpty(data)&&!data.equals("emptyData")){
            callJs("wapPushData",data);
        }
    }
    /**
     * 申请读写外部存储；Android 10 以下同时申请读取手机状态。
     */
    private void requestStoragePermissions(){
        String[] permissions;
        // READ_PHONE_STATE is requested only below Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        }else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        PermissionUtils.request(this,permissions, new PermissionCallback() {
            @Override
            public void onGranted() {
                initX5AndLoad();
            }

            @Override
            public void onDenied(List<String> denied, boolean neverAskAgain) {
                // Only the first denied entry decides the outcome. If it is READ_PHONE_STATE,
                // loading goes on, so a denial of [READ_PHONE_STATE] still reaches initX5AndLoad.
                // Any other first entry shows the prompt, with neverAskAgain choosing between
                // opening settings and asking again. A null or empty list is treated as
                // never-ask-again.
                if (denied != null && denied.size() > 0) {
                    String perName = denied.get(0);
                    if (perName.equals(Manifest.permission.READ_PHONE_STATE)){
                        initX5AndLoad();
                    } else {
                        showPermissionPrompt(neverAskAgain);
                    }
                }else {
                    showPermissionPrompt(true);
                }
            }
        });
    }
    /**
     * 游戏配置缺失时展示不可取消的错误弹窗，提示用户联系开发者并提供退出按钮。
     */
    private void showGameDataError(){
        final ConfirmDialog dialog  = new ConfirmDialog(this);
        dialog.setListener(ConfirmDialog.TYPE_ONE_BUTTON, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
                MainActivity.this.close();
            }
        });
        dialog.setMessage("获取游戏相关数据错误，请求联系开发者");
        dialog.setNegativeText("");
        // The dialog is not cancelable, so the user can only leave through the exit button, which
        // calls close.
        dialog.setCancelable(false);
        dialog.setPositiveText("退出");
        dialog.show();
    }

    /**
     * 首次进入时申请权限；从系统设置返回后重新检查存储权限。
     */
    private void proceedAfterPermissions() {
        // Both branches can run in one call. The first call sends the initial request, and a later
        // call after returning from settings re-checks storage.
        if (permissionCheckNeeded) {
            permissionCheckNeeded = false;
            requestStoragePermissions();
        }
        // 用户从系统设置返回后再次检查存储权限
        if (permissionPending) {
            permissionPending = false;
            checkStoragePermission(false);
        }
    }

    /**
     * 注册事件监听后加载网页；非首次启动且 X5 初始化结果未知时延迟 2s 加载。
     */
    private void startMainFlow() {
        EventBus.getInstance().register(this);
        // firstlauncherapp defaults to true and becomes false in onPrivacyResult when
        // cancelInstall is true. On a first launch the page loads at once, without waiting for the
        // X5 result.
        if(SharedPrefs.getInstance().getBoolean("firstlauncherapp", true)) {
            showWebView();
        }else if (AppKeys.x5InitState == -1){
            // X5 初始化结果尚未返回，延迟 2s 加载
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWebView();
                }
            },2000);
        }else {
            showWebView();
        }
    }

    /**
     * 创建并加载 WebView；loadStarted 保证只执行一次。
     */
    private void showWebView(){
        if (loadStarted){
            return;
        }
        loadStarted = true;
        // The WebView is created once and inserted at index 0, so it sits beneath any children
        // already in webParent.
        if(webView == null){
            webView = new  ViewWeb(this);
            webParent.addView(webView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        webView.open(this,AppConfig.homeUrl+pageParam);
    }

    /**
     * 首次运行时预加载 X5，然后获取页面参数并进入加载流程。
     */
    private void initX5AndLoad() {
        // X5LoadFirst is cleared before preloading, so this preload happens only on the first run.
        if (SharedPrefs.getInstance().getBoolean("X5LoadFirst", true)) {
            SharedPrefs.getInstance().putBoolean("X5LoadFirst", false);
            AppInitializer.preloadX5();
        }
        // pageParam is set, and startMainFlow entered, only from this callback. The code argument
        // is ignored.
        new DeviceInfoReporter(this, new DeviceInfoReporter.ResultCallback() {
            @Override
            public void onResult(int code, String result) {
                pageParam = result;
                startMainFlow();
            }
        }).collectDeviceIds();
    }

    /**
     * openSettings 为 true 时打开系统设置，否则重新申请存储权限。
     */
    private void checkStoragePermission(final boolean openSettings) {
        if (openSettings) {
            // 记录标识，待用户返回 APP 后重新展开权限检查
            permissionPending = true;
            PermissionUtils.openSettings(getApplicationContext());
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtils.request(this, permissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    // The prompt is shown only after a denial, so this grant path is where it gets
                    // hidden again.
                    permissionLayout.setVisibility(View.GONE);
                    initX5AndLoad();
                }

                @Override
                public void onDenied(List<String> denied, boolean neverAskAgain) {
                    // Unlike the first request, no denied permission is let through here.
                    // neverAskAgain again decides whether the button leads to settings.
                    showPermissionPrompt(neverAskAgain);
                }
            });
        }
    }

    /**
     * 显示权限申请状态提示。
     * @param openSettings {@code true} — 引导用户到系统设置；{@code false} — 再次调起权限申请。
     */
    private void showPermissionPrompt(final boolean openSettings) {
        permissionLayout.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.appName)).setText(AppInfoProvider.getAppInfo(getPackageName()).appName);
        // Setting the listener replaces any earlier one, so the button always follows the latest
        // openSettings value.
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkStoragePermission(openSettings);
            }
        });

    }

    public void showExitDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        // Only onConfirm closes the activity. onClose and onCancel just dismiss the dialog.
        dialog.setListener(2, new DialogCallback() {
            @Override
            public void onClose() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                MainActivity.this.close();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.setTitle("确定要退出吗?");
        dialog.show();
    }

    @Override
    public boolean checkParams() {
        return true;
    }

    /**
     * 读取启动 Intent 中可能携带的推送透传字段。
     */
    public void readPushExtra(Intent intent) {
        // pushData ends up as the extra's text when it is present, and as "" otherwise, including
        // when the intent is null.
        if (intent != null) {
            String content = intent.getStringExtra("pushExtra");
            Logger.info("xg push data：" + content);
            if (!TextUtils.isEmpty(content)) {
                pushData = content;
                return;
            }
        }else {
            Logger.debug("tag","no push content");
        }
        pushData = "";
    }

    @Override
    public void onEvent(int eventType, int p1, int p2, Object obj) {
        switch (eventType) {
            // The X5 result is stored in AppKeys and in SharedPrefs under "x5init", which close
            // reads later. The call to showWebView does nothing if loading already started.
            case AppInitializer.EVENT_X5_INIT:
                // X5 内核初始化结果
                AppKeys.x5InitState = p1;
                SharedPrefs.getInstance().putInt("x5init",p1);
                showWebView();
                break;
            case WebSessionHelper.EVENT_WEB_RESULT:
                onWebResult(p1, p2);
                break;
            case 20:
                // For event type 20, obj is converted with toString and filtered in the same way
                // as the launch push data.
                handlePushData(obj.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Finishes all stacked activities and clears loadStarted so the following showWebView reloads
     * the home page. A value of 1 clears the stored token, or removes all cookies and resets the
     * WebView. loadData runs again, which re-reads the launch intent and shows the welcome view.
     */
    public void onWebResult(int isClearCookies, int isClearUserData) {
        ActivityStack.finishAll();
        loadStarted = false;
        if (isClearUserData == 1) {
            SharedPrefs.getInstance().putString("token", "");
        }
        if (isClearCookies == 1) {
            // 清除全部 Cookie 并重置 WebView
            CookieManager.getInstance().removeAllCookie();
            webView.reset();
        }
        loadData();
        showWebView();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        return false;
    }

    @Override
    public void close() {
        // 退出前回收前台服务并注销事件总线，避免后台残留与事件泄漏。
        AppInitializer.stopFrontService(getApplicationContext());
        EventBus.getInstance().unregister(this);
        MobclickAgent.onKillProcess(getApplicationContext());
        ActivityAnimUtil.finishWithAnim(this,0);
        // mExit starts as the stored X5 result, or -1 when none is stored. For example, a stored
        // -1 clears the TBS cache, and a WebView whose page is not ready forces mExit to 0. The
        // process is killed only when mExit ends at 0, so a stored 1 with a ready page leaves it
        // running.
        int mExit = SharedPrefs.getInstance().getInt("x5init", -1);
        // 未记录 X5 初始化结果时清理 TBS 缓存
        if (mExit == -1){
            AppInitializer.clearTbsCache();
        }
        if (webView != null && !webView.isPageReady()){
            mExit = 0;
        }
        // 清除 Activity 上下文的静态引用，避免 static context 引起的内存泄漏。

        BaseActivity.currentActivity = null;
        if (mExit == 0) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public boolean isHomePage() {
        return true;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webParent = findViewById(R.id.webParent);
        welcomeView = findViewById(R.id.viewWel);
        // The handler uses this activity as its callback, but handleMessage returns false, so only
        // posted runnables do any work.
        handler = new Handler(this);
        permissionLayout = findViewById(R.id.permissionRL);
        permissionLayout.setVisibility(View.GONE);
        // The foreground service started here is stopped in close.
        AppInitializer.startFrontService(getApplicationContext());
    }

    @Override
    public void loadData() {
        readPushExtra(getIntent());
        Logger.info("tag mainAty loadData time:" + System.currentTimeMillis());
        // The welcome view stays visible until onPrivacyResult hides it. While it is visible, back
        // opens the exit dialog.
        welcomeView.show();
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
        // 欢迎页仍在展示时，直接弹退出确认，不让 JS 拦截返回。
        if (welcomeView.getVisibility() == View.VISIBLE){
            showExitDialog();
        }else {
            // While the network is ok, back is passed to the page as wapClickBack unless
            // isBackHandled returns true. With no WebView yet, or a bad network, the exit dialog
            // shows instead.
            if (webView != null && webView.isNetworkOk()){
                if (!isBackHandled()) {
                    callJs("wapClickBack", null);
                }
            } else {
                showExitDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen size is refreshed on every resume, before the config check, so AppKeys holds
        // current values even when the error dialog shows.
        int[] size = ScreenUtils.getScreenSize(this);
        AppKeys.screenWidth = size[0];
        AppKeys.screenHeight = size[1];
        if (!isConfigured()) {
            showGameDataError();
            return;
        }
        // This runs on every resume. permissionCheckNeeded and permissionPending keep the later
        // steps from repeating.
        startPermissionFlow();

    }

    @Override
    public void onPrivacyResult(boolean cancelInstall, String hashParam) {
        super.onPrivacyResult(cancelInstall,hashParam);
        // When cancelInstall is true, the first launch is marked done, and a non-empty hashParam
        // is passed to loadWebIfWifi as the network type.
        if (cancelInstall) {
            if (!TextUtils.isEmpty(hashParam)) {
                loadWebIfWifi(hashParam);
            }
            SharedPrefs.getInstance().putBoolean("firstlauncherapp", false);
        }
        if (welcomeView.getVisibility()==View.VISIBLE) {
            // The hide waits for WelcomeManager's remaining stay time, so the welcome view stays
            // up for its full time.
            long delay = WelcomeManager.getRemainingStayTime();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    welcomeView.hide();
                }
            }, delay);
        }
        // pushData was set in loadData. It is forwarded on every privacy result, whether or not
        // the welcome view was showing.
        handlePushData(pushData);
    }

}
