package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng analytics: there is no analytics service here, so it only logs.
 */
public class MobclickAgent {

    public static void onKillProcess(Context context) {
        Log.i("MobclickAgent", "onKillProcess: " + context.getPackageName());
    }
}
