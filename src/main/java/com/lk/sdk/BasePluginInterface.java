/*
 * Entry points that a game script calls on the plug-in. init installs the crash handler for
 * Unity's current activity with SDK_VERSION, then passes the info string to the subclass's onInit,
 * so crash reporting is in place before platform setup. The subclass implements every other call.
 */
package com.lk.sdk;

import com.lk.sdk.exception.CrashHandler;
import com.unity3d.player.UnityPlayer;

/**
 * 游戏脚本调用的插件接口
 */
public abstract class BasePluginInterface<T extends BasePlatformState> {

    public static final String SDK_VERSION = "1.0.0";

    public void init(String info) {
        CrashHandler.getInstance().init(UnityPlayer.currentActivity, SDK_VERSION);
        onInit(info);
    }

    protected abstract void onInit(String info);

    public abstract void deinit();

    public abstract void login(String json);

    public abstract void logout(String useless);

    public abstract void pay(String orderID, String amount, String customInfo, String productName, String productDesc,
            String productID, String rate, String notifyURL, String ext);

    public abstract void userCenter(String useless);

    public abstract void enterGame(String serverID, String json);
}
