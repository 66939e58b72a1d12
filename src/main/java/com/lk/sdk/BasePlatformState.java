/*
 * Reads values from the app's manifest meta-data and reports platform events to the game as Unity
 * messages sent to the LKSDKCallback object. Subclasses call the protected on... methods when an
 * SDK step ends. Login sends platform|sid, pay sends the status name SUCCESS or FAILED, and the
 * other events send an empty message.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

/**
 * 平台状态基类：读取meta-data，并把平台结果通知游戏
 */
public abstract class BasePlatformState {

    // 接收回调的游戏对象
    public static final String GAME_OBJECT = "LKSDKCallback";

    public enum PAY_STATUS {
        SUCCESS, FAILED
    }

    /**
     * Gives "" when the key is absent, the app has no meta-data or the package lookup fails. A
     * non-string value such as the integer 10001 comes back as "10001".
     */
    public String getMetaDataByKey(Activity activity, String key) {
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData == null ? null : appInfo.metaData.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    protected void onInitFinish() {
        sendToGame("onInitFinish", "");
    }

    protected void onLoginFinish(String platform, String sid) {
        sendToGame("onLoginFinish", platform + "|" + sid);
    }

    protected void onLogoutFinish() {
        sendToGame("onLogoutFinish", "");
    }

    protected void onLeavePlatform() {
        sendToGame("onLeavePlatform", "");
    }

    protected void onUserCenter() {
        sendToGame("onUserCenter", "");
    }

    protected void onPayFinish(PAY_STATUS status) {
        sendToGame("onPayFinish", status.name());
    }

    private void sendToGame(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }
}
