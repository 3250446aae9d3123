/*
 * Robolectric tests that drive MainActivity as the system would, using AppTestSupport's launcher
 * start, permission answers and page-style bridge calls. They check what the page shows, loads,
 * starts and clears. The tests change static AppKeys fields and the app-wide EventBus, so tearDown
 * restores the key and the X5 state and unregisters the page.
 */
package com.syrenex.app.ui;

import static com.syrenex.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.syrenex.app.AppConfig;
import com.syrenex.app.config.AppKeys;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.util.AppInitializer;
import com.syrenex.app.util.FrontService;
import com.tencent.smtt.sdk.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.xyouxi.dfhuj.R;
import lib.common.base.event.EventBus;
import lib.common.base.util.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Captured once so tearDown can restore the static key after the error test blanks it.
     */
    private static final String GAME_KEY = AppKeys.gameKey;
    private MainActivity activity;

    @After
    public void tearDown() {
        AppKeys.gameKey = GAME_KEY;
        // Resets to -1, unknown, because the X5 test leaves it at 1.
        AppKeys.x5InitState = -1;
        // The activity stays null when a test fails before starting it, so release runs only for a
        // started page.
        if (activity != null) {
            release(activity);
        }
    }

    private static void clickDialogButton(int id) {
        // Idles afterwards so work posted by the click runs before the assertions.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void startShowsWelcomeRunsServiceAndLoadsHomeWithDeviceParam() {
        activity = startMain(true).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewWel).getVisibility());
        assertEquals(FrontService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        String url = inner(bridge(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppConfig.homeUrl));
        assertTrue(url, url.endsWith("&" + AppKeys.urlParams));
        // The URL is homeUrl + deviceParam + "&" + urlParams. With the default urlParams
        // "channel=official&appId=10086", 28 characters, the end index is url.length() minus 29,
        // where the extra 1 drops the "&".
        String deviceParam = url.substring(AppConfig.homeUrl.length(), url.length() - AppKeys.urlParams.length() - 1);
        // Requires at least 64 characters from letters, digits, underscore, equals and hyphen.
        assertTrue(deviceParam, deviceParam.matches("[A-Za-z0-9_=-]{64,}"));
        assertEquals(View.GONE, activity.findViewById(R.id.permissionRL).getVisibility());
    }

    @Test
    public void missingGameKeyShowsErrorDialogWhoseExitCloses() {
        // A blank key must stop startup before any permission request, which the next assertions
        // check.
        AppKeys.gameKey = "";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("获取游戏相关数据错误，请求联系开发者", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.dialogConfirm)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickDialogButton(R.id.dialogConfirm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionShowsPanelWhoseButtonAsksAgain() {
        // With rationale allowed, the denial counts as temporary, so the panel's button asks again
        // instead of opening settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ActivityController<MainActivity> controller = startMain(false);
        activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionRL).getVisibility());
        assertEquals("X游戏", ((TextView) activity.findViewById(R.id.appName)).getText().toString());
        // No web view exists while permission is missing.
        assertNull(bridge(activity));

        activity.findViewById(R.id.btn).performClick();
        // Answering allow to the renewed request must hide the panel and load home.
        answerPermissions(controller, true);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.permissionRL).getVisibility());
        assertTrue(inner(bridge(activity)).getLastLoadedUrl().startsWith(AppConfig.homeUrl));
    }

    @Test
    public void permissionDeniedForGoodOpensSettings() {
        // Without the rationale flag, denial is treated as final, so the button opens this app's
        // details screen in system settings.
        activity = startMain(false).get();

        activity.findViewById(R.id.btn).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void webResultFinishesOtherPagesClearsDataAndReloadsHome() throws Exception {
        activity = startMain(true).get();
        TbsBridgeWebView web = bridge(activity);
        String home = inner(web).getLastLoadedUrl();
        // Opens a second page so the test can check that webResult finishes other pages but keeps
        // the home page.
        pageCall(web, "openWeb", "{\"url\":\"https://app.game.example/news\",\"animType\":1}");
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        pageCall(web, "privacyResult", "{\"cancelInstall\":false,\"hashParam\":\"\"}");
        // Runs delayed work for two seconds so the welcome view is gone, letting the final check
        // prove that webResult shows it again.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.viewWel).getVisibility());
        // Seeds a stored token, a cookie and another URL so that each kind of clearing is
        // observable.
        SharedPrefs.getInstance().putString("token", "t1");
        CookieManager.getInstance().setCookie("https://app.game.example", "sid=1");
        web.loadUrl("https://app.game.example/level2");

        pageCall(web, "webResult", "{\"isClearCookies\":1,\"isClearUserData\":1}");

        assertTrue(page.isFinishing());
        assertFalse(activity.isFinishing());
        // The cleared token reads back as "", not the null default.
        assertEquals("", SharedPrefs.getInstance().getString("token", null));
        assertNull(CookieManager.getInstance().getCookie("https://app.game.example"));
        assertTrue(inner(web).wasClearCacheCalled());
        assertTrue(inner(web).wasClearHistoryCalled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewWel).getVisibility());
        assertEquals(home, inner(web).getLastLoadedUrl());
    }

    @Test
    public void backOnWelcomeAsksToExitAndConfirmCloses() {
        activity = startMain(true).get();

        activity.onBackPressed();
        assertEquals("确定要退出吗?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString());
        clickDialogButton(R.id.dialogConfirm);

        assertTrue(activity.isFinishing());
        // Exiting also stops the foreground service.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void serviceShowsOngoingNotificationThatOpensAppUntilStopped() {
        activity = startMain(true).get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built from the intent the page started, since Robolectric does not run
        // started services on its own.
        ServiceController<FrontService> service = Robolectric.buildService(FrontService.class, started).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("X游戏", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());

        service.destroy();
        // Destroying the service must remove its notification.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void laterLaunchWaitsForX5ResultThenRecordsItAndLoadsHome() {
        // Marks this as a later launch, in which the web view waits for the X5 result.
        SharedPrefs.getInstance().putBoolean("firstlauncherapp", false);
        activity = startMain(true).get();
        assertNull(bridge(activity));

        // Posts the same event preloadX5 would, with p1 1 meaning success.
        EventBus.getInstance().post(AppInitializer.EVENT_X5_INIT, 1, 0, null);
        idle();

        assertEquals(1, AppKeys.x5InitState);
        assertEquals(1, SharedPrefs.getInstance().getInt("x5init", -1));
        assertTrue(inner(bridge(activity)).getLastLoadedUrl().startsWith(AppConfig.homeUrl));
    }
}
