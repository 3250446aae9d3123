/*
 * Starts and finishes activities with paired transition animations chosen by an integer type: 1
 * uses the right-side pair, 2 the bottom/top pair, and any other value the zoom pair.
 * startActivityWithAnim also puts the type in the "animType" extra so the started activity can
 * pass it to finishWithAnim for the matching exit.
 */
package com.syrenex.app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.xyouxi.dfhuj.R;

public class ActivityAnimUtil {

    public static void finishWithAnim(Activity activity, int animType) {
        activity.finish();
        activity.overridePendingTransition(0, getAnimRes(animType, false));
    }

    public static void startActivityWithAnim(Activity activity, Class<?> activityClass, int animType, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(activity, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("animType", animType);
        activity.startActivity(intent);
        // The new activity plays the enter animation while the current one stays still.
        activity.overridePendingTransition(getAnimRes(animType, true), R.anim.activity_ani_stay);
    }

    public static int getAnimRes(int animType, boolean in) {
        switch (animType) {
            case 1:
                return in ? R.anim.activity_ani_right_get_into : R.anim.activity_ani_right_get_out;
            case 2:
                return in ? R.anim.aty_bom_to_top : R.anim.aty_top_to_bom;
            default:
                return in ? R.anim.activity_zoom_in : R.anim.activity_zoom_out;
        }
    }
}
