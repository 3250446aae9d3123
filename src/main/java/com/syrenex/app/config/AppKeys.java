package com.syrenex.app.config;

/**
 * 应用运行期共享的配置项与状态。
 */
public class AppKeys {

    //游戏密钥
    public static String gameKey = "dfhuj2026";
    //游戏编号
    public static String gameCode = "dfhuj";
    //应用 id
    public static String appId = "10086";
    //渠道号
    public static String channel = "official";
    /** 每个网页地址都会追加的公共参数。 */
    public static String urlParams = "channel=" + channel + "&appId=" + appId;
    /** X5 内核初始化结果：-1 未知，1 成功，0 失败。 */
    public static int x5InitState = -1;
    /** 支付页是否展示过。 */
    public static boolean payPageShown;
    public static int screenWidth;
    public static int screenHeight;
}
