/*
 * Holds every BaseActivity from onCreate until onDestroy, so all pages except the home page can be
 * closed at once.
 */
package com.syrenex.app.ui.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开的页面。
 */
public class ActivityStack {

    private static final List<BaseActivity> activities = new ArrayList<>();

    public static void add(BaseActivity activity) {
        activities.add(activity);
    }

    public static void remove(BaseActivity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭除首页以外的全部页面。
     */
    public static void finishAll() {
        // Iterates over a copy so the list can change through remove while pages are being
        // finished.
        for (BaseActivity activity : new ArrayList<>(activities)) {
            if (!activity.isHomePage()) {
                activity.finish();
            }
        }
    }
}
