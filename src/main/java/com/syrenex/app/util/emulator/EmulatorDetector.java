/*
 * Tests fixed Build fields against emulator markers and answers true on the first match; the
 * context argument is not used.
 */
package com.syrenex.app.util.emulator;

import android.content.Context;
import android.os.Build;

/**
 * 根据 Build 信息判断是否运行在模拟器上。
 */
public class EmulatorDetector {

    public static boolean isEmulator(Context context) {
        // Any single match is enough, except in the last test, which needs both brand and device
        // to start with generic.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
