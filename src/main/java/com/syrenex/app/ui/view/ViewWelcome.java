/*
 * Overlay view whose show also records the shown time in WelcomeManager, so the minimum stay is
 * counted from the latest show; hide leaves that time untouched.
 */
package com.syrenex.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syrenex.app.util.WelcomeManager;

/**
 * 盖在游戏页面上的欢迎页。
 */
public class ViewWelcome extends View {

    public ViewWelcome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
        WelcomeManager.markShown();
    }

    public void hide() {
        setVisibility(GONE);
    }
}
