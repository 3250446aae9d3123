package lib.common.base.util;

import android.text.TextUtils;

/**
 * Stand-in for the common base library's URL helper: appends a query string to a URL.
 */
public class UrlHelper {

    public static String build(String params, String url) {
        if (TextUtils.isEmpty(params)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + params;
    }
}
