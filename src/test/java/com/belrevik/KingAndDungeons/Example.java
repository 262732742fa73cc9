package com.belrevik.KingAndDungeons;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.belrevik.googleaccount.GoogleAccountManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The example of the start, run by the README's start command (not by the tests). It plays Unity's
 * and the device's part around MainActivity: a Google account on the device, Google Play's billing
 * stand-in bound, each screen that the plug-in starts run and its result handed back; then it calls
 * PluginManager as the game's scripts would and prints what the Unity object "SDK" received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Each value can be given with -D on the command line; these are the defaults.
        String account = System.getProperty("account", "player@gmail.com");
        String storeId = System.getProperty("storeId", "gem_pack_1");
        String cpOrderId = System.getProperty("cpOrderId", "cp-0001");

        addGoogleAccount(account);
        MainActivity main = start();
        System.out.println("start: MainActivity opened from the launcher intent " + received());

        PluginManager.login("google");
        System.out.println("login(\"google\"): ran " + runScreen(main).getComponent().getShortClassName() + " " + received());

        PluginManager.pay(new String[] {"storeId=" + storeId, "cpOrderId=" + cpOrderId});
        System.out.println("pay: purchase screen for " + runScreen(main).getStringExtra("productId") + " " + received());

        PluginManager.Purchase("{\"storeId\":\"" + storeId + "\",\"cpOrderId\":\"" + cpOrderId + "\"}");
        System.out.println("Purchase: purchase screen for " + runScreen(main).getStringExtra("productId") + " " + received());

        PluginManager.logout();
        System.out.println("logout: " + received());

        PluginManager.quit();
        System.out.println("quit: " + received());
    }

    public static void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    /**
     * Opens the app from its launcher intent, with Google Play's billing stand-in bound (unpaid). The
     * plug-in keeps static state for the life of the process, and Robolectric keeps statics from one
     * test to the next, so that state is reset first, as in a new process.
     */
    public static MainActivity start() throws Exception {
        // These are names of static fields in those classes. Renaming one there makes this fail
        // with NoSuchFieldException.
        setStatic(ChannelPlugin.class, "_instance", null);
        setStatic(GoogleAccountManager.class, "sharedPreferences", null);
        // Only paying is reset. Products bought but not consumed stay owned from earlier tests, so
        // getBuyIntent answers 7 for them.
        InAppBillingService.setPaying(false);
        Application app = RuntimeEnvironment.getApplication();
        // Must match the intent IabHelper binds, in both action and package, or bindService finds
        // no service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(app));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so MainActivity.onCreate
        // has run on return.
        return (MainActivity) Robolectric.buildActivity(activityClass(launch), launch).setup().get();
    }

    /** Runs the screen that the plug-in started last, hands its result back to MainActivity, and returns its intent. */
    public static Intent runScreen(MainActivity main) throws Exception {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Only create() is run, so the screen must set its result and finish in onCreate.
        Activity screen = Robolectric.buildActivity(activityClass(started.intent), started.intent).create().get();
        // A screen that set no result hands back RESULT_CANCELED with null data.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs the work posted to the main looper, such as callbacks the result set off.
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    /** What the Unity object "SDK" has received since the last call, each as "method message". */
    public static List<String> received() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Only log lines under the tag UnityPlayer that start with "SDK." count; substring(4)
            // drops that prefix.
            if (item.msg.startsWith("SDK.")) messages.add(item.msg.substring(4));
        }
        ShadowLog.clear();
        return messages;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent must name its component. An implicit intent gives a NullPointerException
        // here.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
