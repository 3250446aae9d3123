package com.fc.tjlib.base;

import android.content.Context;

/**
 * Stand-in for the tjlib library's context holder: keeps the application context that the app
 * hands over at start so that library code can reach it.
 */
public class ContextHolder {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
