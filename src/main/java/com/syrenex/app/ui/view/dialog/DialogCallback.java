/*
 * Every hook is empty, so a caller overrides only the ones its dialog type can trigger.
 */
package com.syrenex.app.ui.view.dialog;

/**
 * {@link ConfirmDialog} 的回调，按需重写。
 */
public abstract class DialogCallback {

    /** 单按钮弹窗的按钮点击。 */
    public void onButtonClick() {
    }

    public void onConfirm() {
    }

    public void onCancel() {
    }

    /** 弹窗被返回键关闭。 */
    public void onClose() {
    }
}
