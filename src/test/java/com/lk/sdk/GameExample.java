/*
 * Drives the plug-in the way a game would. It sets a Robolectric activity as Unity's current
 * activity, then calls init, login, enterGame, pay, userCenter, logout and deinit in that order on
 * the singleton. After each call it prints the messages logged under the "Unity" tag, which are
 * what the game object received, or a note that none came.
 */
package com.lk.sdk;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part, and no more: the player's activity, then the calls a game script makes.
 * Run with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() {
        // This must be set before init, which passes UnityPlayer.currentActivity to the crash
        // handler.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginInterface plugin = PluginInterface.getInstance();

        plugin.init("");
        show("init");
        plugin.login("{}");
        show("login");
        plugin.enterGame("1", "{\"roleId\":\"1001\",\"roleName\":\"Hero\",\"roleLevel\":\"5\",\"serverName\":\"S1\"}");
        show("enterGame");
        plugin.pay("order-1", "6", "gems", "Gems", "60 gems", "gems60", "10", "", "{\"roleId\":\"1001\",\"roleName\":\"Hero\",\"roleLevel\":\"5\"}");
        show("pay");
        plugin.userCenter("");
        show("userCenter");
        plugin.logout("");
        show("logout");
        plugin.deinit();
        show("deinit");
    }

    private static void show(String call) {
        if (ShadowLog.getLogsForTag("Unity").isEmpty()) {
            System.out.println("game got nothing after " + call);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("game got after " + call + ": " + item.msg);
        }
        // Clearing the log after each call ties each printed message to the call that produced it.
        ShadowLog.clear();
    }
}
