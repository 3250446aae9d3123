/*
 * Reads and writes one string under a fixed preferences key; a value never saved reads as the
 * empty string.
 */
package com.syrenex.app.util;

import lib.common.base.util.SharedPrefs;

/**
 * 本地持久化的设备标识串。
 */
public class NativeConfigStore {

    private static final String KEY_LOCAL_STR = "androidLocalStr";

    public static String getLocalStr() {
        return SharedPrefs.getInstance().getString(KEY_LOCAL_STR, "");
    }

    public static void saveLocalStr(String localStr) {
        SharedPrefs.getInstance().putString(KEY_LOCAL_STR, localStr);
    }
}
