package com.syrenex.app;

import android.os.Build;

import com.syrenex.app.config.AppKeys;

/**
 * 应用级静态配置。
 */
public class AppConfig {

    //用户H5游戏地址
    public static String homeUrl = "https://app.game.example/home?code=" + AppKeys.gameCode+",";
    //用户接口api
    public static String apiUrl = "https://api.game.example";
    /** WebView UA 后缀。 */
    public static final String userAgentSuffix = ";gameapp;sdkInt " + Build.VERSION.SDK_INT + ";payv2";

}
