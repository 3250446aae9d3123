package com.syrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.util.FrontService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.xyouxi.dfhuj.R;

/**
 * Starts the app on its host here, Robolectric: the launcher intent opens MainActivity, and the
 * launcher does the system's part (answers the storage permission request as a user tapping
 * allow, starts the requested service, runs the main looper a few seconds), then prints what the
 * app shows. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // true answers the permission request as allow.
        MainActivity activity = AppTestSupport.startMain(true).get();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every service the app asked to start, creating and starting each one as the
        // system would, with flags 0 and startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            FrontService service = Robolectric.buildService(FrontService.class, intent).create().startCommand(0, 1).get();
            // Assumes the service went to the foreground; a null notification throws on the next
            // line.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("foreground notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Three seconds runs past the welcome page's 2000 ms minimum stay.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        System.out.println("welcome: " + shown(activity.findViewById(R.id.viewWel)));
        System.out.println("permission panel: " + shown(activity.findViewById(R.id.permissionRL)));
        // The last URL loaded into the platform WebView behind the X5 one.
        System.out.println("web view url: " + AppTestSupport.inner(AppTestSupport.bridge(activity)).getLastLoadedUrl());
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
