/*
 * Checks PluginManager's entry points for the game's scripts on a MainActivity opened by
 * Example.start. It covers the quit, logout and account-switch answers, opening an update URL, the
 * confirm dialog, the HTTP POST helper and the developer payload encoding. Answers to the game are
 * read from Example.received as "method message" strings.
 */
package com.belrevik.KingAndDungeons;

import static com.belrevik.KingAndDungeons.Example.received;
import static com.belrevik.KingAndDungeons.Example.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Test
    public void startInitialisesTheSdkSoQuitReachesTheGame() throws Exception {
        MainActivity main = start();
        assertSame(main, PluginManager.context);
        PluginManager.quit();
        // The message part is empty, hence the trailing space after the method name.
        assertEquals(Arrays.asList("onQuit "), received());
    }

    @Test
    public void logoutAndAccountSwitchTellTheGame() throws Exception {
        start();
        PluginManager.logout();
        PluginManager.accountSwitch();
        // Account switch answers the game as a logout.
        assertEquals(Arrays.asList("onLogoutSuccessed ", "onLogoutSuccessed "), received());
    }

    @Test
    public void updateGameOpensTheUrlOnlyWhenSomethingResolvesIt() throws Exception {
        MainActivity main = start();
        // "null", an empty string and a URL that nothing can open all start no activity.
        PluginManager.updateGame("null");
        PluginManager.updateGame("");
        PluginManager.updateGame("https://example.com/game.apk");
        assertNull(shadowOf(main).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/game.apk"));
        // Once a handler resolves the VIEW intent, the URL is opened with that action and data.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        PluginManager.updateGame("https://example.com/game.apk");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/game.apk", started.getDataString());
    }

    @Test
    public void confirmDialogShowsItsTextsAndANullListenerDismisses() throws Exception {
        start();
        PluginManager.showConfirmDlg("Update", "A new version is out", null, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
        // The button texts are fixed and do not come from the arguments.
        assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a null listener, the positive button just closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void doPostSendsThePairsInQueryAndBodyAndReturnsTheAnswer() throws Exception {
        final String[] seen = new String[2];
        // Port 0 lets the system choose a free port, which is read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestURI().getRawQuery();
            seen[1] = read(exchange.getRequestBody());
            byte[] answer = "answer".getBytes("UTF-8");
            // The path /fail answers 500 so the error branch can be checked; every other path
            // answers 200 with the body "answer".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Map<String, String> params = new TreeMap<String, String>();
            params.put("a", "1");
            params.put("b", "x y");
            assertEquals("answer", PluginManager.doPost(base + "/pay", params));
            // TreeMap keeps a before b; the pairs are form-encoded, with the space as +, and sent
            // the same way in the query string and in the body.
            assertEquals("a=1&b=x+y", seen[0]);
            assertEquals("a=1&b=x+y", seen[1]);
            // An empty map encodes to an empty string.
            assertEquals("", PluginManager.getUrl(Collections.emptyMap()));

            try {
                // Any exception passes; the test only requires that a 500 answer does not return
                // normally.
                PluginManager.doPost(base + "/fail", params);
                fail("a non-200 answer must throw");
            } catch (Exception expected) {
            }
        } finally {
            // Stopped in finally so that a failed assertion still frees the port.
            server.stop(0);
        }
    }

    @Test
    public void developerPayloadRoundTrips() {
        Map<String, String> pairs = new HashMap<String, String>();
        pairs.put("storeId", "gem_pack_1");
        pairs.put("cpOrderId", "cp-0001");
        // Encoding the pairs into a payload string and decoding it gives back an equal map, which
        // the purchase answers rely on.
        assertEquals(pairs, PluginManager.GetDeveloperPayloadPayInfo(PluginManager.GetDeveloperString(pairs)));
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // InputStream.transferTo needs Java 9 or later.
        in.transferTo(bytes);
        return bytes.toString("UTF-8");
    }
}
