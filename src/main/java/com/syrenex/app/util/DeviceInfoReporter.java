/*
 * Builds a JSON object of device and app attributes, encrypts it, and passes it with a status code
 * to ResultCallback. collectDeviceIds chooses the identifier path. On Android Q and later, it asks
 * OaidHelper for the MSA identifiers and turns the outcome into a status. On older versions, it
 * reports status 1 if phone-state permission is held and a negative status otherwise. Identifier
 * fields are added only when the status is 1.
 */
package com.syrenex.app.util;

import lib.common.base.app.AppInfoProvider;
import lib.common.base.app.DigestUtil;
import lib.common.base.crypto.codec.Encryptor;
import lib.common.base.log.Logger;
import lib.common.base.util.ScreenUtils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.fc.tjlib.permission.PermissionUtils;
import com.syrenex.app.config.AppKeys;
import com.syrenex.app.util.emulator.EmulatorDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter {

    private Activity activity;
    private ResultCallback callback;
    /**
     * These three are assigned only in the OaidHelper success callback, just before
     * reportDeviceInfo(1).
     */
    private String oaid;
    private String vaid;
    private String aaid;

    public DeviceInfoReporter(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The common fields are added for every status. If a put throws, the partly built object is
     * still logged, encrypted and delivered.
     */
    public void reportDeviceInfo(int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("Mac", ScreenUtils.getMac());
            json.put("VersionCode", AppInfoProvider.getAppInfo(this.activity.getApplication().getPackageName()).versionCode);
            json.put("VersionName", AppInfoProvider.getAppInfo(this.activity.getApplication().getPackageName()).versionName);
            json.put("Channel", AppKeys.channel);
            json.put("Notification", ScreenUtils.isNotificationEnabled(this.activity.getApplication()));
            json.put("Brand", ScreenUtils.getBrand());
            json.put("Model", ScreenUtils.getModel());
            json.put("AndroidId", ScreenUtils.getAndroidId());
            json.put("SysVer", ScreenUtils.getSysVersion());
            int version = Build.VERSION.SDK_INT;
            json.put("SysVerInt", String.valueOf(version));
            json.put("ScreenSize", new JSONArray(ScreenUtils.getScreenSize(this.activity)));
            String resolution = AppKeys.screenWidth + "x" + AppKeys.screenHeight;
            json.put("ScreenResolution", resolution);
            json.put("PackageName", this.activity.getPackageName());
            json.put("emulator", EmulatorDetector.isEmulator(this.activity.getApplicationContext()));
            JSONObject deviceId = new JSONObject();
            // key is the identifier used to seed the locally persisted string. It is the OAID on Q
            // and later, and the device ID below that.
            String key = "";
            if (status == 1) {
                // The stored value comes from NativeConfigStore and is generated only once. Later
                // reports reuse it even if the underlying identifiers change.
                String localStr = NativeConfigStore.getLocalStr();
                if (version >= Build.VERSION_CODES.Q) {
                    deviceId.put("OAID", oaid);//设备标识符（移动安全联盟OAID）
                    deviceId.put("VAID", vaid);//开发者匿名标识符（移动安全联盟VAID）
                    deviceId.put("AAID", aaid);//应用匿名标识符（移动安全联盟AAID）
                    json.put("OAIDInfo", deviceId);
                    key = oaid;
                } else {
                    String deviceIdStr = ScreenUtils.getDeviceId();
                    key = deviceIdStr;
                    String imei0 = ScreenUtils.getImei(0);
                    String imei1 = ScreenUtils.getImei(1);
                    deviceId.put("DeviceId", deviceIdStr);
                    deviceId.put("IMEI1", imei0);
                    deviceId.put("IMEI2", imei1);
                    // Status 1 becomes -10 when the device ID and both IMEI slots are all empty.
                    // The identifier block is still included in that case.
                    if (TextUtils.isEmpty(deviceIdStr) && TextUtils.isEmpty(imei0) && TextUtils.isEmpty(imei1)) {
                        status = -10;
                    }
                    deviceId.put("IMSI", ScreenUtils.getImsi());
                    deviceId.put("SerialNumber", ScreenUtils.getSerialNumber());
                    json.put("ImeiInfo", deviceId);
                }
                if (TextUtils.isEmpty(localStr) && !TextUtils.isEmpty(key)) {
                    // The digest input is the key, then the Android ID, then the "WxH" resolution
                    // string.
                    localStr = DigestUtil.digest(key + ScreenUtils.getAndroidId() + resolution);
                    NativeConfigStore.saveLocalStr(localStr);
                }
                if (!TextUtils.isEmpty(localStr)) {
                    json.put("AndroidLocalStr", localStr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("tag", "device info:" + json.toString());
        String deviceInfo = Encryptor.encrypt(json.toString());
        // With no callback set, the encrypted result is simply dropped.
        if (this.callback != null) {
            this.callback.onResult(status, deviceInfo);
        }
    }

    public void collectDeviceIds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new OaidHelper(new OaidHelper.OaidCallback() {
                // An empty OAID reports -7. A nonempty one starting with "00000" reports -5
                // without being stored. Any other OAID is stored and reported with status 1.
                @Override
                public void onIdsReady(String oaid, String vaid, String aaid, boolean isLimit) {
                    if (TextUtils.isEmpty(oaid)) {
                        DeviceInfoReporter.this.reportDeviceInfo(-7);
                    } else {
                        if (oaid.startsWith("00000")) {
                            DeviceInfoReporter.this.reportDeviceInfo(-5);
                            return;
                        }
                        DeviceInfoReporter.this.oaid = oaid;
                        DeviceInfoReporter.this.vaid = vaid;
                        DeviceInfoReporter.this.aaid = aaid;
                        DeviceInfoReporter.this.reportDeviceInfo(1);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // Maps the OaidHelper error codes 0 to 5 to the statuses -1, -3, -2, -4, -6
                    // and 0. For example, the 3-second timeout (code 3) becomes -4. Unknown codes
                    // produce no report.
                    switch (code) {
                        case 0:
                            DeviceInfoReporter.this.reportDeviceInfo(-1);
                            return;
                        case 1:
                            DeviceInfoReporter.this.reportDeviceInfo(-3);
                            return;
                        case 2:
                            DeviceInfoReporter.this.reportDeviceInfo(-2);
                            return;
                        case 3:
                            DeviceInfoReporter.this.reportDeviceInfo(-4);
                            return;
                        case 4:
                            DeviceInfoReporter.this.reportDeviceInfo(-6);
                            return;
                        case 5:
                            DeviceInfoReporter.this.reportDeviceInfo(0);
                            return;
                        default:
                            return;
                    }
                }
            }).start(this.activity.getApplicationContext());
        } else if (PermissionUtils.hasPermission(this.activity.getApplication(), Manifest.permission.READ_PHONE_STATE)) {
            reportDeviceInfo(1);
        } else {
            // Below Android M without the permission, nothing is reported and the callback is
            // never called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // -8 is used when the system would show a rationale, and -9 otherwise, for example
                // before the first request.
                if (this.activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    reportDeviceInfo(-8);
                } else {
                    reportDeviceInfo(-9);
                }
            }
        }
    }

    public interface ResultCallback {
        void onResult(int errorCode, String deviceStr);
    }
}
