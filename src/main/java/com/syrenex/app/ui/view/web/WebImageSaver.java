/*
 * Saves an image from a web page into the external DCIM/Camera folder. Both entry points,
 * handleLongPress after a yes/no dialog and saveFromUrl directly, store the URL in imageUrl and
 * then go through requestStoragePermission. When permission is granted, saveImage runs. When it is
 * denied, showPermissionDialog either asks again or sends the user to system settings. The
 * requestingPermission and returnedFromSettings flags live across those screen changes, and
 * consumePendingFlag clears them and, after settings, resumes the save.
 */
package com.syrenex.app.ui.view.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.permission.PermissionCallback;
import com.fc.tjlib.permission.PermissionUtils;
import com.tencent.smtt.sdk.WebView;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.dialog.ConfirmDialog;
import com.syrenex.app.ui.view.dialog.DialogCallback;

import lib.common.base.image.ImageLoader;
import lib.common.base.image.listener.ImageLoadListener;
import lib.common.base.toast.ToastUtils;
import lib.common.base.util.ImageUtils;
import lib.common.base.util.ScreenUtils;

import java.io.File;
import java.util.List;

/**
 * Saves a web image into DCIM/Camera after a storage permission check. It handles http(s) URLs,
 * protocol-relative "//" URLs and base64 data URIs. The two flags tell the host, through
 * consumePendingFlag, that a permission round-trip is in progress.
 */
public class WebImageSaver implements PendingFlag {

    /**
     * Used to show dialogs, to request permissions and to send the media-scan broadcast once a
     * file is written.
     */
    private BaseActivity activity;
    private WebSessionHelper webSession;
    /**
     * Read only later, by the permission callbacks and consumePendingFlag, so a second request
     * made before the first one resolves replaces the URL that ends up being saved.
     */
    private String imageUrl;
    private boolean requestingPermission;
    /**
     * Set only when the user chooses to go to system settings, and cleared by the next
     * consumePendingFlag call.
     */
    private boolean returnedFromSettings;

    public WebImageSaver(BaseActivity activity, WebSessionHelper webSession) {
        this.activity = activity;
        this.webSession = webSession;
    }

    private void requestStoragePermission() {
        // Set before registering with the web session so the next consumePendingFlag call sees the
        // request in flight.
        this.requestingPermission = true;
        this.webSession.setPendingFlag(this);
        // Both storage permissions are requested together. onGranted reads imageUrl when it fires,
        // not when the request is made.
        PermissionUtils.request(this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
            @Override
            public void onGranted() {
                WebImageSaver.this.saveImage(WebImageSaver.this.imageUrl);
            }

            @Override
            public void onDenied(List<String> denied, boolean neverAskAgain) {
                // neverAskAgain decides whether the follow-up dialog offers another request or a
                // trip to settings.
                WebImageSaver.this.showPermissionDialog(neverAskAgain);
            }
        });
    }

    /* 目标文件已存在时，在文件名后追加 (n) 直到不重名 */
    private String uniqueFileName(String dir, String rawName) {
        // Strips the extension and any trailing "(n)" from rawName, then counts up from n until no
        // file exists. Example: if "pic_a.jpg" exists, it tries "pic_a(1).jpg", then
        // "pic_a(2).jpg"; for "pic_a(3).jpg" it resumes at 4.
        String base;
        String ext = "";
        // An index below 1 means either no dot or a leading dot only, as in ".png", and then the
        // whole name is treated as the base.
        int dotIndex = rawName.lastIndexOf('.');
        if (dotIndex < 1) {
            base = rawName;
        } else {
            base = rawName.substring(0, dotIndex);
            ext = rawName.substring(dotIndex);
        }
        int seq = 0;
        if (base.endsWith(")")) {
            int openParen = base.lastIndexOf("(");
            // Needs at least one character between the parentheses, so "x()" is left alone, and a
            // "(" at index 0 is not treated as a suffix.
            if (openParen > 0 && base.length() - openParen > 2) {
                String inner = base.substring(openParen + 1, base.length() - 1);
                if (isNumeric(inner)) {
                    seq = Integer.parseInt(inner);
                    base = base.substring(0, openParen);
                }
            }
        }
        // The unchanged name is tried first, and the suffixed form is built only after a
        // collision. Only the bare file name is returned, so callers must prepend the directory.
        File candidate = new File(dir + "/" + rawName);
        while (candidate.exists()) {
            seq++;
            candidate = new File(dir + "/" + base + "(" + seq + ")" + ext);
        }
        return candidate.getName();
    }

    /**
     * Returns the path with a trailing slash, so callers can append a file name directly. The
     * folder is created here if it is absent.
     */
    private String getCameraDir() {
        File externalStorage = Environment.getExternalStorageDirectory();
        File cameraDir = new File(externalStorage.toString() + "/DCIM/Camera/");
        String cameraPath = externalStorage.toString() + "/DCIM/Camera/";
        if (!cameraDir.exists()) {
            cameraDir.mkdirs();
        }
        return cameraPath;
    }

    /**
     * Returns true for an empty string. The length check in uniqueFileName keeps an empty value
     * from reaching parseInt.
     */
    private boolean isNumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void showSaveFailToast() {
        ToastUtils.getInstance().show("保存图片失败，请稍后重试", Toast.LENGTH_SHORT);
    }

    private void showSaveSuccessToast() {
        ToastUtils.getInstance().show("保存图片成功", Toast.LENGTH_SHORT);
    }

    /**
     * Three cases: no SD card gives a toast only; http(s) or "//" URLs are downloaded
     * asynchronously; anything else is parsed as a data URI and saved synchronously.
     */
    private void saveImage(String url) {
        Bitmap bitmap;
        if (!ScreenUtils.isSdcardAvailable()) {
            ToastUtils.getInstance().show("请插入Sdcard，再进行保存", Toast.LENGTH_LONG);
        } else if (url.startsWith("http") || url.startsWith("//")) {
            final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            String cameraDir = getCameraDir();
            // The unique target name is fixed before the download starts, not when the bitmap is
            // written.
            final String savePath = cameraDir + uniqueFileName(cameraDir, "pic_" + fileName);
            ImageLoader.loadImage(url, null, new ImageLoadListener() {
                @Override
                public void onLoadFailed(String imageUri, View view, String reason) {
                    WebImageSaver.this.showSaveFailToast();
                }

                @Override
                public void onLoadComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    String savedPath;
                    // Only a ".png" ending (in any case) gives PNG output. Every other name is
                    // compressed as JPEG, whatever its extension.
                    if (fileName.toLowerCase().endsWith(".png")) {
                        savedPath = ImageUtils.saveBitmap(savePath, loadedBitmap, Bitmap.CompressFormat.PNG);
                    } else {
                        savedPath = ImageUtils.saveBitmap(savePath, loadedBitmap, Bitmap.CompressFormat.JPEG);
                    }
                    // An empty path from saveBitmap counts as failure, and then no media scan is
                    // sent.
                    if (TextUtils.isEmpty(savedPath)) {
                        WebImageSaver.this.showSaveFailToast();
                        return;
                    }
                    // The scan broadcast makes the new file show up in the gallery.
                    WebImageSaver.this.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
                    WebImageSaver.this.showSaveSuccessToast();
                }
            });
        } else {
            // A value such as "data:image/png;base64,AAAA" splits into a header and the payload.
            // With no comma there are fewer than two parts, and the save fails.
            String[] parts = url.split(",");
            if (parts.length < 2) {
                showSaveFailToast();
                return;
            }
            String mime = parts[0];
            String base64Data = parts[1];
            bitmap = ImageUtils.base64ToBitmap(base64Data);
            if (bitmap == null) {
                showSaveFailToast();
                return;
            }
            // Data URIs get a name from the current time in milliseconds instead of going through
            // uniqueFileName. The extension is ".png" when the header contains "png", and ".jpg"
            // otherwise.
            String savedName = "picsave_" + System.currentTimeMillis();
            String finalPath = getCameraDir();
            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
            if (mime.contains("png")) {
                fmt = Bitmap.CompressFormat.PNG;
                savedName = savedName + ".png";
            } else {
                savedName = savedName + ".jpg";
            }
            String finalPath2 = finalPath + savedName;
            String savedPath = ImageUtils.saveBitmap(finalPath2, bitmap, fmt);
            if (!TextUtils.isEmpty(savedPath)) {
                this.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + finalPath2)));
                showSaveSuccessToast();
                return;
            }
            showSaveFailToast();
        }
    }

    /**
     * Only the positive button leads on to the permission request. Closing or cancelling just
     * dismisses the dialog.
     */
    private void showSaveDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this.activity);
        dialog.setListener(2, new DialogCallback() {
            @Override
            public void onClose() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                WebImageSaver.this.requestStoragePermission();
            }
        });
        dialog.setTitle("是否保存该图片到您的手机相册？");
        dialog.setMessage("");
        dialog.setNegativeText("否");
        dialog.setPositiveText("是");
        dialog.show();
    }

    private void showPermissionDialog(final boolean neverAskAgain) {
        ConfirmDialog dialog = new ConfirmDialog(this.activity);
        dialog.setListener(2, new DialogCallback() {
            @Override
            public void onClose() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (neverAskAgain) {
                    // Marks a pending save so consumePendingFlag retries it when the user comes
                    // back from settings.
                    WebImageSaver.this.returnedFromSettings = true;
                    WebImageSaver.this.webSession.setPendingFlag(WebImageSaver.this);
                    PermissionUtils.openSettings(ContextHolder.getContext());
                    return;
                }
                // When the system may still prompt, confirming starts a fresh request, which again
                // sets requestingPermission.
                WebImageSaver.this.requestStoragePermission();
            }
        });
        // The two variants differ only in their text. One tells the user to enable the permission
        // in settings; the other offers to grant it.
        if (neverAskAgain) {
            dialog.setTitle("保存图片到您的手机相册,需要您授予手机存储权限，请前往设置开启");
            dialog.setMessage("");
            dialog.setNegativeText("取消");
            dialog.setPositiveText("前往设置");
        } else {
            dialog.setTitle("保存图片到您的手机相册,需要您授予手机存储权限");
            dialog.setMessage("");
            dialog.setNegativeText("取消");
            dialog.setPositiveText("授权");
        }
        dialog.show();
    }

    /**
     * requestingPermission is checked first, so if both flags are set, the first call clears only
     * that flag and returns true, and the settings case waits for the next call. After a settings
     * trip, the save is retried only when write permission is now held, and the flag is cleared
     * either way.
     */
    @Override
    public boolean consumePendingFlag() {
        if (this.requestingPermission) {
            this.requestingPermission = false;
            return true;
        }
        if (this.returnedFromSettings && PermissionUtils.hasPermission(ContextHolder.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImage(this.imageUrl);
        }
        if (this.returnedFromSettings) {
            this.returnedFromSettings = false;
            return true;
        }
        return false;
    }

    public void saveFromUrl(String url) {
        this.imageUrl = url;
        requestStoragePermission();
    }

    /**
     * Returning true marks the long press as consumed, and the save dialog is shown.
     */
    public boolean handleLongPress(WebView.HitTestResult hitResult) {
        // Long presses on anything but an image are left unhandled.
        if (hitResult.getType() != WebView.HitTestResult.IMAGE_TYPE) {
            return false;
        }
        this.imageUrl = hitResult.getExtra();
        showSaveDialog();
        return true;
    }
}
