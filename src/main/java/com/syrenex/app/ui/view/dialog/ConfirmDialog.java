/*
 * Confirm dialog built from dialog_confirm with a title, a message, a cancel button and a confirm
 * button. setListener maps clicks to the DialogCallback. With type 1, cancel is hidden and confirm
 * reports onButtonClick; any other type reports onConfirm. A back-key cancel reports onClose.
 */
package com.syrenex.app.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.xyouxi.dfhuj.R;

/**
 * 标题、内容加取消/确定按钮的确认弹窗。类型 1 只有一个按钮，类型 2 有两个按钮。
 */
public class ConfirmDialog extends Dialog {

    public static final int TYPE_ONE_BUTTON = 1;

    private final TextView titleView;
    private final TextView messageView;
    private final Button cancelButton;
    private final Button confirmButton;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        titleView = findViewById(R.id.dialogTitle);
        messageView = findViewById(R.id.dialogMessage);
        cancelButton = findViewById(R.id.dialogCancel);
        confirmButton = findViewById(R.id.dialogConfirm);
    }

    /**
     * Call setListener after the text setters, because setNegativeText with non-empty text makes
     * the cancel button visible again, even for type 1.
     */
    public void setListener(final int type, final DialogCallback callback) {
        if (type == TYPE_ONE_BUTTON) {
            cancelButton.setVisibility(View.GONE);
        }
        confirmButton.setOnClickListener(v -> {
            if (type == TYPE_ONE_BUTTON) {
                callback.onButtonClick();
            } else {
                callback.onConfirm();
            }
        });
        // Neither click dismisses the dialog here, so the callback must dismiss it when needed.
        cancelButton.setOnClickListener(v -> callback.onCancel());
        setOnCancelListener(dialog -> callback.onClose());
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /** 文字为空时隐藏该按钮。 */
    public void setNegativeText(String text) {
        setButtonText(cancelButton, text);
    }

    public void setPositiveText(String text) {
        setButtonText(confirmButton, text);
    }

    /**
     * Empty or null text hides the button; for example, setPositiveText("") leaves the dialog
     * without a confirm button.
     */
    private void setButtonText(Button button, String text) {
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
