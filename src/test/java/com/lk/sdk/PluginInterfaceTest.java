/*
 * Tests the singleton plug-in under Robolectric by reading two log tags: "Unity" for messages the
 * game object received and UCGameSDK.TAG for calls made on the SDK. setUp calls deinit, resets the
 * paid flag and clears the log, so each test starts with the SDK exited and nobody logged in.
 * logIn brings the plug-in to a logged-in state with an empty log.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.uc.gamesdk.UCGameSDK;

import com.lk.sdk.exception.CrashHandler;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {

    /**
     * The roleName is percent-encoded and serverName contains a space. The tests expect the name
     * to reach the SDK decoded and serverName to arrive as zoneName.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"%E5%8B%87%E8%80%85\",\"roleLevel\":\"12\",\"serverName\":\"S One\"}";
    private final PluginInterface plugin = PluginInterface.getInstance();

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.deinit(); // the SDK exits: not initialised, nobody logged in
        // defaultSDK returns one shared object, so a paid flag left true by one test would turn
        // another test's pay into a success.
        UCGameSDK.defaultSDK().setPaid(false);
        ShadowLog.clear();
    }

    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> game() {
        return messages("Unity");
    }

    private static List<String> sdk() {
        return messages(UCGameSDK.TAG);
    }

    private void logIn() {
        plugin.init("");
        plugin.login("{}");
        // Drops the init and login messages so that assertions see only the calls that follow.
        ShadowLog.clear();
    }

    private String loginMessage() {
        // The sid is random for each login, so the expected message is built from the sid the SDK
        // holds now.
        return "LKSDKCallback.onLoginFinish(uc|" + UCGameSDK.defaultSDK().getSid() + ")";
    }

    @Test
    public void initStartsCrashHandlerAndSdkFromMetaData() {
        plugin.init("");
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(sdk().contains("setOrientation LANDSCAPE"));
        assertTrue(sdk().contains("initSDK cpId=10001 gameId=20002 serverId=30003"));
        assertEquals(List.of("LKSDKCallback.onInitFinish()"), game());
    }

    @Test
    public void initReadsPortraitOrientation() throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        // Edits the meta-data of the package record that Robolectric serves, so the next init
        // reads Portrait instead of giving LANDSCAPE.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("LK_Orientation", "Portrait");
        plugin.init("");
        assertTrue(sdk().contains("setOrientation PORTRAIT"));
    }

    @Test
    public void loginShowsFloatButtonAndSendsSid() {
        plugin.init("");
        ShadowLog.clear();
        plugin.login("{}");
        assertTrue(sdk().contains("showFloatButton x=100.0 y=0.0 visible=true"));
        assertEquals(List.of(loginMessage()), game());
    }

    @Test
    public void loginBeforeInitInitialisesAgain() {
        // With no init done, login is expected to run init and report only onInitFinish, not a
        // login.
        plugin.login("{}");
        assertEquals(List.of("LKSDKCallback.onInitFinish()"), game());
    }

    @Test
    public void logoutTellsGame() {
        logIn();
        plugin.logout("");
        assertEquals(List.of("LKSDKCallback.onLogoutFinish()"), game());
    }

    @Test
    public void payPassesRoleAndTellsResult() {
        logIn();
        // While paid is false the SDK answers with a failure, so only FAILED reaches the game.
        plugin.pay("o1", "6", "custom", "gems", "60 gems", "p1", "10", "http://notify", ROLE);
        assertEquals(List.of("LKSDKCallback.onPayFinish(FAILED)"), game());

        UCGameSDK.defaultSDK().setPaid(true);
        ShadowLog.clear();
        plugin.pay("o2", "6", "custom", "gems", "60 gems", "p1", "10", "http://notify", ROLE);
        assertEquals(List.of("pay amount=6.0 roleId=r1 roleName=勇者 grade=12 customInfo=custom"
                + " allowContinuousPay=false paid=true"), sdk());
        assertEquals(List.of("LKSDKCallback.onPayFinish(SUCCESS)"), game());
    }

    @Test
    public void payAndUserCenterBeforeLoginLogIn() {
        plugin.init("");
        ShadowLog.clear();
        // With nobody logged in, pay and userCenter are expected to log in and send the login
        // message instead of a pay or user-center result.
        plugin.pay("o1", "6", "custom", "gems", "60 gems", "p1", "10", "http://notify", ROLE);
        assertEquals(List.of(loginMessage()), game());

        plugin.logout("");
        ShadowLog.clear();
        plugin.userCenter("");
        assertEquals(List.of(loginMessage()), game());
    }

    @Test
    public void userCenterOpens() {
        logIn();
        plugin.userCenter("");
        assertEquals(List.of("LKSDKCallback.onUserCenter()"), game());
    }

    @Test
    public void enterGameSendsDecodedRole() {
        logIn();
        plugin.enterGame("7", ROLE);
        assertEquals(List.of("submitExtendData loginGameRole {\"roleId\":\"r1\",\"roleName\":\"勇者\","
                + "\"roleLevel\":\"12\",\"zoneId\":\"7\",\"zoneName\":\"S One\"}"), sdk());

        ShadowLog.clear();
        // An empty role string must send nothing to the SDK.
        plugin.enterGame("7", "");
        assertEquals(List.of(), sdk());
    }

    @Test
    public void deinitDestroysFloatButtonAndLeaves() {
        logIn();
        plugin.deinit();
        // The float button is destroyed before the SDK exits, in that order.
        assertEquals(List.of("destoryFloatButton", "exitSDK"), sdk());
        assertEquals(List.of("LKSDKCallback.onLeavePlatform()"), game());
    }

    @Test
    public void backKeyExitsAndLeaves() {
        logIn();
        // Unlike deinit, the back key only exits and leaves the float button alone.
        PlatformState.getInstance().keyback();
        assertEquals(List.of("exitSDK"), sdk());
        assertEquals(List.of("LKSDKCallback.onLeavePlatform()"), game());
    }
}
