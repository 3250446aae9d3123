package com.fc.tjlib.base;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Stand-in for the tjlib library's screen adapter: scales the display metrics so that the
 * screen is designWidthDp dp wide.
 */
public class DisplayScaler {

    public static void adapt(Resources resources, int designWidthDp) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (metrics.widthPixels <= 0 || designWidthDp <= 0) {
            return;
        }
        float density = metrics.widthPixels / (float) designWidthDp;
        metrics.scaledDensity = density * (metrics.scaledDensity / metrics.density);
        metrics.density = density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
