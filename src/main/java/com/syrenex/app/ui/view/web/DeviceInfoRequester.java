/*
 * Collects device identifiers for a web page and sends the result back through a JS callback as a
 * small JSON string. requestDeviceInfo fetches straight away on Android 10 (Q) and later, or when
 * phone-state permission is already held. Otherwise it first asks for READ_PHONE_STATE and fetches
 * once the request is answered. A flag set when the permission dialog is shown is read and cleared
 * by consumePendingFlag.
 */
package com.syrenex.app.ui.view.web;

import android.Manifest;
import android.os.Build;

import com.fc.tjlib.permission.PermissionCallback;
import com.fc.tjlib.permission.PermissionUtils;
import com.syrenex.app.jsbridge.JsCallback;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.util.DeviceInfoReporter;

import java.util.List;

import lib.common.base.log.Logger;

/**
 * 获取设备信息
 */
public class DeviceInfoRequester implements PendingFlag{
    private BaseActivity activity;
    private JsCallback jsCallback;

    /**
     * True from the moment a permission request starts until consumePendingFlag reads it.
     */
    private boolean permissionRequested;

    public DeviceInfoRequester(BaseActivity activity, JsCallback jsCallback) {
        this.activity = activity;
        this.jsCallback = jsCallback;
    }

    private void fetchDeviceInfo() {
        DeviceInfoReporter reporter = new DeviceInfoReporter(activity, new DeviceInfoReporter.ResultCallback() {
            @Override
            public void onResult(int rtn, String devInfo) {
                // Example: rtn 0 and devInfo abc give {"result":0,"data":"abc"}, with devInfo
                // placed between the quotes as it is.
                String result = "{\"result\":" + rtn + ",\"data\":\"" + devInfo + "\"}";

                Logger.debug("tag", "onCallBack:" + result);
                jsCallback.onCallBack(result);

            }
        });
        reporter.collectDeviceIds();
    }

    @Override
    public boolean consumePendingFlag() {
        // Returns true at most once per permission request, because it clears the flag, so a
        // second call returns false.
        if(permissionRequested) {
            permissionRequested = false;
            return true;
        }
        return false;
    }

    public void requestDeviceInfo() {
        if(activity == null || activity.isFinishing())
            return;

        // From Q on, the fetch runs without asking for READ_PHONE_STATE at all.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fetchDeviceInfo();
        }
        else {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE};
            if (!PermissionUtils.hasPermission(activity.getApplication(), Manifest.permission.READ_PHONE_STATE)) {
                permissionRequested = true;
                PermissionUtils.request(activity, permissions, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        fetchDeviceInfo();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission, boolean neverAskAgain) {
                        // Both branches fetch, so the page gets a reply whether or not the
                        // permission was granted.
                        if (neverAskAgain) {
                            fetchDeviceInfo();
                        } else
                            fetchDeviceInfo();
                    }
                });
            } else {
                fetchDeviceInfo();
            }
        }

    }


}
