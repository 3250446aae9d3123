package com.syrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cn.xyouxi.dfhuj.R;
import lib.common.base.event.EventBus;

/** Starts the app's pages as the system would and talks to their web views as a page would. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts MainActivity from the launcher intent and answers its permission request. */
    public static ActivityController<MainActivity> startMain(boolean allow) {
        // The launch intent as the home screen sends it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume, so the permission request has already been made.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        answerPermissions(controller, allow);
        idle();
        return controller;
    }

    /**
     * Answers the page's last permission request as a user tapping allow or deny, as the system
     * does: its dialog pauses the page, the answer arrives, then the page resumes.
     */
    public static void answerPermissions(ActivityController<? extends Activity> controller, boolean allow) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // No request was made, so there is nothing to answer.
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Grants at app level so later permission checks also pass; a deny leaves the
            // permissions ungranted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Extras in the form the platform uses for permission results.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Pauses first, as the system permission dialog covers the page.
        controller.pause();
        // Private platform method; the who prefix routes the result to onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result),
                ClassParameter.from(String.class, "permission answer"));
        controller.resume();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until work from another thread has reached it (two seconds at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 100 tries of 20 ms, so two seconds at most. It returns quietly if done never holds, so
        // the caller must assert.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public static TbsBridgeWebView bridge(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    public static ShadowWebView inner(TbsBridgeWebView webView) {
        // The cast assumes getView returns the platform WebView here; otherwise it throws
        // ClassCastException.
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    /** Calls a native handler the way the page does, through the object added to the web view. */
    public static void pageCall(TbsBridgeWebView webView, String name, String data) throws Exception {
        Object bridge = inner(webView).getJavascriptInterface(TbsBridgeWebView.BRIDGE_NAME);
        Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
        // Bridge is a private class, so its public method still needs access set.
        call.setAccessible(true);
        // Answers go back to the page function onAnswer.
        call.invoke(bridge, name, data, "onAnswer");
        // call only posts the work; idle runs the handler.
        idle();
    }

    /** Unregisters a page from the app-wide event bus so that it does not outlive its test. */
    public static void release(MainActivity activity) {
        // The bus is app-wide and would otherwise outlive the test page.
        EventBus.getInstance().unregister(activity);
    }
}
