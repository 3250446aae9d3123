package lib.common.base.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fc.tjlib.base.ContextHolder;

/**
 * Stand-in for the common base library's app info reader, over the PackageManager.
 */
public class AppInfoProvider {

    public static AppInfo getAppInfo(String packageName) {
        AppInfo info = new AppInfo();
        PackageManager pm = ContextHolder.getContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            info.appName = String.valueOf(packageInfo.applicationInfo.loadLabel(pm));
            info.versionCode = packageInfo.versionCode;
            info.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            info.appName = "";
        }
        return info;
    }

    public static class AppInfo {
        public String appName;
        public int versionCode;
        public String versionName;
    }
}
