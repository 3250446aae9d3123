package lib.common.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.common.base.image.listener.ImageLoadListener;

/**
 * Stand-in for the common base library's image loader: downloads an http(s) or protocol-relative
 * ("//", taken as http) image off the main thread, decodes it and answers on the main thread.
 */
public class ImageLoader {

    public static void loadImage(final String url, final View view, final ImageLoadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            String reason;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("//") ? "http:" + url : url).openConnection();
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                reason = bitmap == null ? "decode failed" : null;
            } catch (Exception e) {
                reason = String.valueOf(e.getMessage());
            }
            final Bitmap result = bitmap;
            final String failure = reason;
            main.post(() -> {
                if (result != null) {
                    listener.onLoadComplete(url, view, result);
                } else {
                    listener.onLoadFailed(url, view, failure);
                }
            });
        }).start();
    }
}
