package lib.common.base.image.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Stand-in for the common base library's image load listener.
 */
public interface ImageLoadListener {

    void onLoadFailed(String imageUri, View view, String reason);

    void onLoadComplete(String imageUri, View view, Bitmap loadedBitmap);
}
