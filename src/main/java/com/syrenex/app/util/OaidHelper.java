/*
 * Fetches the OAID, VAID and AAID through the MSA identifier SDK and reports the first outcome of
 * each start to OaidCallback on the main thread. start loads the certificate through OaidPemLoader
 * until it initializes, then calls initSdk. The InitSdk return code, a thrown exception, the
 * asynchronous onSupport callback and a 3-second timeout each end in fail or succeed, and
 * resultDelivered lets only the first of them through. A successful OAID is saved so a later
 * certificate error can fall back to it.
 */
package com.syrenex.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.fc.tjlib.base.ContextHolder;

import lib.common.base.util.SharedPrefs;

public class OaidHelper implements IIdentifierListener {

    private final OaidCallback callback;
    private final Object lock = new Object();
    private final Handler handler;

    /**
     * Reset by each start. It is checked without the lock and then again under it.
     */
    private boolean resultDelivered;
    /**
     * Stays false if InitCert fails, so the next start loads the certificate again.
     */
    private boolean certInitialized = false;

    public interface OaidCallback {
        void onIdsReady(String oaid, String vaid, String aaid, boolean isLimitTracking);

        void onError(int code, String reason);
    }

    public OaidHelper(OaidCallback callback) {
        // The native library is loaded before any SDK call. If it is missing, construction throws.
        System.loadLibrary("msaoaidsec");
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void initSdk() {
        // The timeout is posted before InitSdk so a call that never answers still yields code 3.
        // It is never removed, and once a result is in, the flag turns it into a no-op.
        handler.postDelayed(this::onTimeout, 3000);

        try {
            int ret = MdidSdkHelper.InitSdk(ContextHolder.getContext(), true, this);
            // 返回码由 MSA SDK 定义
            switch (ret) {
                case 1008611:
                case 1008612:
                    fail(0, "设备不支持获取OAID");
                    break;
                case 1008613:
                    fail(1, "OAID加载配置文件失败");
                    break;
                case 1008615:
                    fail(2, "OAID接口调用失败");
                    break;
                // For this return code, a previously saved OAID is delivered as a success with
                // empty VAID and AAID, and no limit flag.
                case 1008616: {
                    String lastOaid = SharedPrefs.getInstance().getString("oaidLastGet", "");
                    if (TextUtils.isEmpty(lastOaid)) {
                        fail(5, "OAID证书错误");
                    } else {
                        succeed(lastOaid, "", "", false);
                    }
                    break;
                }
                // For other return codes, the result is expected from onSupport or the timeout.
                default:
                    break;
            }
        } catch (Exception e) {
            fail(4, "OAID获取发生异常错误");
        }
    }

    private void onTimeout() {
        fail(3, "OAID获取超时,请稍后重试");
    }

    private void deliverError(int code, String message) {
        callback.onError(code, message);
    }

    private void deliverIds(String oaid, String vaid, String aaid, boolean isLimitTracking) {
        callback.onIdsReady(oaid, vaid, aaid, isLimitTracking);
    }

    /**
     * The first check avoids taking the lock after a result; the second, under the lock, keeps two
     * racing callers from both delivering. Delivery is posted to the main-thread handler.
     */
    private void fail(int code, String message) {
        if (resultDelivered) {
            return;
        }
        synchronized (lock) {
            if (!resultDelivered) {
                resultDelivered = true;
                if (callback != null) {
                    handler.post(() -> deliverError(code, message));
                }
            }
        }
    }

    private void succeed(String oaid, String vaid, String aaid, boolean isLimitTracking) {
        if (resultDelivered) {
            return;
        }
        synchronized (lock) {
            if (!resultDelivered) {
                resultDelivered = true;
                if (callback != null) {
                    // The OAID is saved only when there is a callback to receive it. It is saved
                    // before delivery is posted.
                    SharedPrefs.getInstance().putString("oaidLastGet", oaid);
                    handler.post(() -> deliverIds(oaid, vaid, aaid, isLimitTracking));
                }
            }
        }
    }

    /**
     * initSdk runs even when certificate setup fails, so the SDK still gets to report its own
     * error code.
     */
    public void start(final Context context) {
        resultDelivered = false;
        if (!certInitialized) {
            OaidPemLoader loader = new OaidPemLoader(null, new OaidPemLoader.PemListener() {
                @Override
                public void onPemLoaded(int flag, String base64Str) {
                    certInitialized = MdidSdkHelper.InitCert(context, base64Str);
                    if (!certInitialized) {
                        Log.w("oaid", "getDeviceIds: cert init failed");
                    }
                    initSdk();
                }

                @Override
                public void onPemReady() {
                }
            });
            loader.loadPem();
        } else {
            initSdk();
        }
    }

    /**
     * A null supplier is ignored, and the pending timeout then reports code 3. An unsupported
     * device maps to code 0, the same as the matching InitSdk return codes.
     */
    @Override
    public void onSupport(IdSupplier idSupplier) {
        if (idSupplier == null) {
            return;
        }
        Log.e("oaid", "onSupport: ids: \n" + "support: " + (idSupplier.isSupported() ? "true" : "false") + "\n" +
                        "limit: " + (idSupplier.isLimited() ? "true" : "false") + "\n" + "OAID: " + idSupplier.getOAID() + "\n"
                + "VAID: " + idSupplier.getVAID() + "\n"
                + "AAID: " + idSupplier.getAAID() + "\n");

        if (idSupplier.isSupported()) {
            succeed(idSupplier.getOAID(), idSupplier.getVAID(), idSupplier.getAAID(), idSupplier.isLimited());
        } else {
            fail(0, "设备不支持获取OAID");
        }

    }

}
