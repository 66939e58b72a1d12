// Stand-in for the UC game SDK (sign-in and billing, not rebuilt). It answers through the listeners
// from its own state and writes each call to the Android log under the tag "UCGameSDK".
// It answers unpaid unless a test's own call to setPaid(true) says otherwise.
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

import org.json.JSONObject;

public class UCGameSDK {

    public static final String TAG = "UCGameSDK";
    private static final UCGameSDK SDK = new UCGameSDK();

    private UCCallbackListener<String> logoutListener;
    private boolean initialised;
    private String sid;
    private boolean floatButtonCreated;
    private boolean paid;

    public static UCGameSDK defaultSDK() {
        return SDK;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setOrientation(UCOrientation orientation) {
        Log.d(TAG, "setOrientation " + orientation);
    }

    public void setLoginUISwitch(UCLoginFaceType type) {
        Log.d(TAG, "setLoginUISwitch " + type);
    }

    public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        logoutListener = require(listener);
    }

    public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info,
            UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        require(listener);
        Log.d(TAG, "initSDK " + info);
        initialised = true;
        listener.callback(0, "init success");
    }

    public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        require(listener);
        if (!initialised) {
            listener.callback(-10, "not initialised");
            return;
        }
        sid = UUID.randomUUID().toString();
        Log.d(TAG, "login sid=" + sid);
        listener.callback(0, "login success");
    }

    public String getSid() {
        return sid;
    }

    public void logout() throws UCCallbackListenerNullException {
        require(logoutListener);
        Log.d(TAG, "logout sid=" + sid);
        sid = null;
        logoutListener.callback(0, "logout success");
    }

    public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException, UCFloatButtonCreateException {
        require(listener);
        if (activity == null || sid == null) {
            throw new UCFloatButtonCreateException("no activity or nobody logged in");
        }
        floatButtonCreated = true;
        Log.d(TAG, "createFloatButton");
    }

    public void showFloatButton(Activity activity, double x, double y, boolean visible)
            throws UCFloatButtonCreateException {
        if (!floatButtonCreated) {
            throw new UCFloatButtonCreateException("float button not created");
        }
        Log.d(TAG, "showFloatButton x=" + x + " y=" + y + " visible=" + visible);
    }

    public void destoryFloatButton(Activity activity) {
        floatButtonCreated = false;
        Log.d(TAG, "destoryFloatButton");
    }

    public void enterUserCenter(Context context, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException {
        require(listener);
        if (sid == null) {
            listener.callback(-11, "not logged in");
            return;
        }
        Log.d(TAG, "enterUserCenter");
        listener.callback(0, "user center shown");
    }

    public void pay(Context context, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
            throws UCCallbackListenerNullException {
        require(listener);
        if (sid == null) {
            listener.callback(-11, null);
            return;
        }
        Log.d(TAG, "pay " + info + " paid=" + paid);
        if (paid) {
            listener.callback(0, new OrderInfo(UUID.randomUUID().toString()));
        } else {
            listener.callback(-500, null);
        }
    }

    public void submitExtendData(String type, JSONObject data) {
        Log.d(TAG, "submitExtendData " + type + " " + data);
    }

    // -702: the player leaves the game; the SDK is shut down and must be initialised again
    public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
        Log.d(TAG, "exitSDK");
        initialised = false;
        sid = null;
        listener.callback(-702, "exit");
    }

    private static <T> T require(T listener) throws UCCallbackListenerNullException {
        if (listener == null) {
            throw new UCCallbackListenerNullException("listener is null");
        }
        return listener;
    }
}
