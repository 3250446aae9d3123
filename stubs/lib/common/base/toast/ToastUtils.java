package lib.common.base.toast;

import android.widget.Toast;

import com.fc.tjlib.base.ContextHolder;

/**
 * Stand-in for the common base library's toast helper.
 */
public class ToastUtils {

    private static final ToastUtils INSTANCE = new ToastUtils();

    public static ToastUtils getInstance() {
        return INSTANCE;
    }

    public void show(String text, int duration) {
        Toast.makeText(ContextHolder.getContext(), text, duration).show();
    }
}
