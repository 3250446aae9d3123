/*
 * Static entry points for SDK setup and the foreground service. initSdks must run first, because
 * preloadX5 and clearTbsCache take their context from ContextHolder.
 */
package com.syrenex.app.util;

import android.content.Context;
import android.content.Intent;

import com.fc.tjlib.base.ContextHolder;
import com.tencent.smtt.sdk.QbSdk;

import lib.common.base.event.EventBus;

/**
 * 第三方 SDK 初始化与前台服务启停。
 */
public class AppInitializer {

    /** X5 内核初始化结果事件，p1：1 成功，0 失败。 */
    public static final int EVENT_X5_INIT = 14;

    public static void initSdks(Context context) {
        ContextHolder.init(context);
    }

    public static void preloadX5() {
        QbSdk.initX5Environment(ContextHolder.getContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean success) {
                // The X5 result becomes EVENT_X5_INIT with p1 set to 1 or 0, so listeners need no
                // X5 types; onCoreInitFinished posts nothing.
                EventBus.getInstance().post(EVENT_X5_INIT, success ? 1 : 0, 0, null);
            }
        });
    }

    public static void clearTbsCache() {
        QbSdk.clearAllWebViewCache(ContextHolder.getContext(), true);
    }

    public static void startFrontService(Context context) {
        context.startService(new Intent(context, FrontService.class));
    }

    public static void stopFrontService(Context context) {
        context.stopService(new Intent(context, FrontService.class));
    }
}
