/*
 * Application entry point that hands out scaled resources and starts app-wide SDKs. Each
 * getResources call first passes the resources to DisplayScaler.adapt with a width of 375.
 * onCreate initializes the SDKs in every process. X5 is preloaded only when the current process is
 * the main one, which it finds by matching its pid and package name among the running processes.
 */
package com.syrenex.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.fc.tjlib.base.DisplayScaler;
import com.syrenex.app.util.AppInitializer;

import java.util.List;

/**
 * 应用入口。
 */
public class MyApplication extends Application{

    @Override
    public Resources getResources() {
        Resources r = super.getResources();
        // This runs on every call, so callers always get the adapted Resources and never the
        // unadapted ones from super.
        DisplayScaler.adapt(r, 375);
        return r;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("tag", "app oncreate :" + System.currentTimeMillis());

        // SDK initialization runs in every process of the app. Only the X5 preload below is
        // limited to the main process.
        AppInitializer.initSdks(getApplicationContext());

        initMainProcessOnly();
    }

    /**
     * 仅在应用主进程中预加载 X5。
     */
    private void initMainProcessOnly() {
        if (!isMainProcess()) {
            return;
        }
        AppInitializer.preloadX5();
    }

    private boolean isMainProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        String pkg = getPackageName();
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // A match needs both this pid and a process name equal to the package name. A process
            // of this app running under any other name falls through and gets false.
            if (info.pid == pid && pkg.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
