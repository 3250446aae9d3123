/*
 * Reads the asset named after the package plus .cert.pem and reports it to the listener
 * synchronously on the calling thread. On success or on an IOException, the listener gets
 * onPemLoaded with either the content or "", and then onPemReady.
 */
package com.syrenex.app.util;

import android.content.Context;
import android.util.Log;

import com.fc.tjlib.base.ContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 assets 中的 MSA 证书（包名.cert.pem）。
 */
public class OaidPemLoader {

    public static final int FLAG_FAILED = 0;
    public static final int FLAG_LOADED = 1;

    private final Context context;
    private final PemListener listener;

    public interface PemListener {
        /** 读取结果：成功时为 {@link #FLAG_LOADED} 与证书内容，失败时为 {@link #FLAG_FAILED} 与 ""。 */
        void onPemLoaded(int flag, String pem);

        /** 读取结束，总在 onPemLoaded 之后回调。 */
        void onPemReady();
    }

    public OaidPemLoader(Context context, PemListener listener) {
        // A null context falls back to the app-wide ContextHolder context, which must already be
        // initialised.
        this.context = context != null ? context : ContextHolder.getContext();
        this.listener = listener;
    }

    public void loadPem() {
        String name = context.getPackageName() + ".cert.pem";
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // All bytes are collected before decoding as UTF-8, so a multibyte character split
            // across two 4096-byte reads stays intact.
            listener.onPemLoaded(FLAG_LOADED, out.toString("UTF-8"));
        } catch (IOException e) {
            Log.w("oaid", "loadPem: no " + name);
            listener.onPemLoaded(FLAG_FAILED, "");
        }
        listener.onPemReady();
    }
}
