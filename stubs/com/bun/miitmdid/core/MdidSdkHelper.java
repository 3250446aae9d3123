package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Stand-in for the MSA device id SDK (the vendors' id services are not here). The device's
 * ANDROID_ID stands in for the vendor's OAID; ids are supported only when the device has one.
 */
public class MdidSdkHelper {

    /** The SDK's "init succeeded" code. */
    private static final int INIT_INFO_RESULT_OK = 1008610;

    public static boolean InitCert(Context context, String pem) {
        // Any non-empty text passes here; the real SDK checks the certificate itself.
        return !TextUtils.isEmpty(pem);
    }

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return !TextUtils.isEmpty(androidId);
            }

            @Override
            public boolean isLimited() {
                return false;
            }

            @Override
            public String getOAID() {
                return isSupported() ? androidId : "";
            }

            @Override
            public String getVAID() {
                return "";
            }

            @Override
            public String getAAID() {
                return "";
            }
        });
        return INIT_INFO_RESULT_OK;
    }
}
