package com.syrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.util.FrontService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app on its host here, Robolectric: the launcher intent opens MainActivity, the
 * launcher does the system's part (starts the requested service, answers the storage permission
 * request as a user tapping allow, runs the main looper) and prints what the app then shows.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        startRequestedServices(app);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        View welcome = activity.findViewById(cn.xyouxi.dfhuj.R.id.viewWel);
        System.out.println("welcome: " + (welcome.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        android.webkit.WebView inner = (android.webkit.WebView) activity.<com.tencent.smtt.sdk.WebView>findViewById(cn.xyouxi.dfhuj.R.id.webView).getView();
        System.out.println("web view url: " + shadowOf(inner).getLastLoadedUrl());
        System.out.println("permission panel: " + (activity.findViewById(cn.xyouxi.dfhuj.R.id.permissionRL).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    private static void startRequestedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            FrontService service = Robolectric.buildService(FrontService.class, intent).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("foreground notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
