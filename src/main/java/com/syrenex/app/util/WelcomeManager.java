/*
 * Measures the welcome stay from the latest markShown using the elapsed-realtime clock, which is
 * unaffected by wall-clock changes.
 */
package com.syrenex.app.util;

import android.os.SystemClock;

/**
 * 欢迎页最短展示时长的计算。
 */
public class WelcomeManager {

    /** 欢迎页至少展示的时长（毫秒）。 */
    private static final long MIN_STAY_TIME = 2000;
    private static long shownAt;

    public static void markShown() {
        shownAt = SystemClock.elapsedRealtime();
    }

    /**
     * 欢迎页还需停留的时长，已满最短时长时为 0。
     */
    public static long getRemainingStayTime() {
        // For example, a welcome shown 500 ms ago gives 1500, and one shown 2500 ms ago gives 0
        // rather than a negative value.
        long remaining = MIN_STAY_TIME - (SystemClock.elapsedRealtime() - shownAt);
        return remaining > 0 ? remaining : 0;
    }
}
