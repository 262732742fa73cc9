/*
 * Checks Google sign-in through PluginManager.login, with an account added to the device's
 * AccountManager. It covers the screen started for the sign-in, the onLoginSuccessed answer, and
 * what happens with no account, for other channels, or when the screen is cancelled.
 */
package com.belrevik.googleaccount;

import static com.belrevik.KingAndDungeons.Example.addGoogleAccount;
import static com.belrevik.KingAndDungeons.Example.received;
import static com.belrevik.KingAndDungeons.Example.runScreen;
import static com.belrevik.KingAndDungeons.Example.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.belrevik.KingAndDungeons.MainActivity;
import com.belrevik.KingAndDungeons.PluginManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountManagerTest {

    @Test
    public void loginSignsInTheGoogleAccountAndLogoutAsksForARelogin() throws Exception {
        addGoogleAccount("player@gmail.com");
        MainActivity main = start();

        PluginManager.login("google");
        // The first login after a fresh start uses optype relogin.
        assertEquals("relogin", runScreen(main).getStringExtra("optype"));
        List<String> messages = received();
        assertEquals(1, messages.size());
        // Exactly one answer, and its text after the method name is JSON.
        assertEquals("onLoginSuccessed", messages.get(0).split(" ", 2)[0]);
        JSONObject answer = new JSONObject(messages.get(0).split(" ", 2)[1]);
        assertEquals("google", answer.getString("loginChannelId"));
        assertEquals("player@gmail.com", answer.getString("userId"));
        // Both user id fields carry the account name.
        assertEquals("player@gmail.com", answer.getString("LoginChannelUid"));
        assertFalse(answer.getString("tokenData").isEmpty());
        assertEquals("true", answer.getString("loginState"));

        PluginManager.login("google");
        // A second login after a success asks with optype login; after logout, the next login uses
        // relogin again.
        assertEquals("login", runScreen(main).getStringExtra("optype"));
        PluginManager.logout();
        PluginManager.login("google");
        assertEquals("relogin", runScreen(main).getStringExtra("optype"));
    }

    @Test
    public void loginFailsWithoutAGoogleAccountAndOtherChannelsStartNothing() throws Exception {
        MainActivity main = start();
        // Only the "google" channel starts a screen here.
        PluginManager.login("facebook");
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        PluginManager.login("google");
        runScreen(main);
        // With no account on the device, the screen still answers and the game gets onLoginFailed
        // Cancelled.
        assertEquals(Arrays.asList("onLoginFailed Cancelled"), received());

        PluginManager.login("google");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data sends the game nothing at all.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), received());
    }
}
