/*
 * Serves both web file-chooser callback styles. open keeps the given callbacks and starts a system
 * GET_CONTENT picker for the accepted MIME types. The owning page must forward its
 * onActivityResult here. Each pending callback is answered once and then dropped, so a later
 * result reaches nothing.
 */
package com.syrenex.app.ui.view.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.smtt.sdk.ValueCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页文件选择：打开系统内容选择器，把选中的文件交回网页。
 */
public class FileChooser {

    /**
     * Results with any other request code are ignored, so the page can forward every result here.
     */
    private static final int REQUEST_CODE = 0x1f01;

    private final Activity activity;
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    public void open(ValueCallback<Uri[]> filePathCallback, ValueCallback<Uri> uploadMessage, String acceptTypes) {
        this.filePathCallback = filePathCallback;
        this.uploadMessage = uploadMessage;
        List<String> types = new ArrayList<>();
        for (String type : String.valueOf(acceptTypes).split(",")) {
            if (!TextUtils.isEmpty(type.trim()) && !"null".equals(type)) {
                types.add(type.trim());
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Several picks arrive as ClipData; the single data URI is used only when the clip
            // yields nothing.
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (filePathCallback != null) {
            // A cancel or an empty pick still answers, with null, instead of leaving the callback
            // pending.
            filePathCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            filePathCallback = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uris.isEmpty() ? null : uris.get(0));
            uploadMessage = null;
        }
    }
}
