/*
 * Foreground service that, each time it is started, posts an ongoing notification titled with the
 * app name; tapping it relaunches the app. onStartCommand reads the title and calls
 * startForegroundNotice. That method builds the notification, creates a silent high-importance
 * channel on Android O and later, and calls startForeground. onDestroy removes the channel on O
 * and later, or cancels the notification on older versions. The notification ID is random per
 * instance, between 10000 and 14999.
 */
package com.syrenex.app.util;

import lib.common.base.app.AppInfoProvider;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cn.xyouxi.dfhuj.R;

import com.syrenex.app.config.AppKeys;

public class FrontService extends Service {

    /* 启动的Service所添加的notification的id  */
    private final int notificationId = (int) (Math.random() * 5000) + 10000;
    /* 用于管理或取消指定的notification */
    private NotificationManager notificationManager;
    /**
     * The channel ID includes the app ID, so each app ID gets its own channel.
     */
    private String channelId = "gamehub" + AppKeys.appId;
    private String appTitle;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != notificationManager) {
            // Deleting the channel on O and later also removes any notifications posted to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel(channelId);
            } else {
                notificationManager.cancel(notificationId);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appTitle = AppInfoProvider.getAppInfo(getPackageName()).appName;
        startForegroundNotice();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for a null context. It also returns null when the package has no launch intent,
     * because the resulting exception is caught. NEW_TASK is needed because the intent is fired
     * from a notification rather than from an activity.
     */
    public Intent getLaunchIntent(Context context, String packageName) {
        if (null == context) {
            return null;
        }

        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return intent;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void startForegroundNotice() {
        /*
         * 点击通知时启动应用
         */
        Intent launchIntent = getLaunchIntent(getApplicationContext(), getPackageName());
        // A fixed request code with FLAG_UPDATE_CURRENT makes repeated starts update the same
        // PendingIntent instead of adding new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //设置大图标
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The builder names the channel before it exists. The channel is created further down,
        // before startForeground posts the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(bm)
                //设置通知标题
                .setContentTitle(appTitle)
                //设置通知内容
                .setContentText("游戏正在进行中，点我继续游戏！")
                //用户触摸时，不自动关闭
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND) //设置铃声
                .setVibrate(new long[]{0})
                //关闭声音
                .setSound(null)
                .setOngoing(true);//setOngoing前台服务, 不能被清除

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance, but lights, vibration and sound are all turned off on the channel
            // itself, matching the silent builder settings.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "X游戏", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(notificationId, builder.build());
    }
}
