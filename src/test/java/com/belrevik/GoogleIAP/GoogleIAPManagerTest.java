/*
 * Drives GoogleIAPManager through PluginManager on a started MainActivity. InAppBillingService
 * supplies the billing service and the purchase screen, and Example.runScreen hands the screen's
 * result back. Each test reads the messages sent to the Unity object "SDK" and checks the first
 * word, onPayFailed or onPaySuccessed; for a success it also checks the fields of the JSON answer.
 */
package com.belrevik.GoogleIAP;

import static com.belrevik.KingAndDungeons.Example.received;
import static com.belrevik.KingAndDungeons.Example.runScreen;
import static com.belrevik.KingAndDungeons.Example.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.belrevik.KingAndDungeons.MainActivity;
import com.belrevik.KingAndDungeons.PluginManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPManagerTest {

    /**
     * The pay arguments as key=value strings; the tests check that storeId reaches the purchase
     * screen and that cpOrderId comes back in the answer.
     */
    private static final String[] PAY = {"storeId=gem_pack_1", "cpOrderId=cp-0001"};

    @Test
    public void payOpensThePurchaseScreenAndUnpaidFails() throws Exception {
        MainActivity main = start();
        PluginManager.pay(PAY);
        assertEquals("gem_pack_1", runScreen(main).getStringExtra("productId"));
        assertEquals("onPayFailed", only(received()).split(" ", 2)[0]);
    }

    @Test
    public void paidPurchaseIsConsumedAndCanBeBoughtAgain() throws Exception {
        MainActivity main = start();
        // With paying on, the purchase screen returns RESULT_OK with purchase data; start turns it
        // off again for each test.
        InAppBillingService.setPaying(true);
        // Two rounds of the same product: the second succeeds only because the first purchase was
        // consumed, since an unconsumed product is refused as already owned.
        for (int i = 0; i < 2; i++) {
            PluginManager.pay(new String[] {PAY[0], PAY[1], "sign=c2lnbg=="});
            runScreen(main);
            JSONObject answer = paySuccessed(only(received()));
            assertEquals("cp-0001", answer.getString("cpOrderId"));
            assertEquals("c2lnbg==", answer.getString("sign"));
            assertFalse(answer.getString("orderId").isEmpty());
            assertFalse(answer.getString("purchaseToken").isEmpty());
        }
    }

    @Test
    public void purchaseJsonBuysStoreIdWithCpOrderId() throws Exception {
        MainActivity main = start();
        InAppBillingService.setPaying(true);
        // Without cpOrderId, the JSON starts no purchase screen.
        PluginManager.Purchase("{\"storeId\":\"gem_pack_2\"}");
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        PluginManager.Purchase("{\"storeId\":\"gem_pack_2\",\"cpOrderId\":\"cp-0002\"}");
        assertEquals("gem_pack_2", runScreen(main).getStringExtra("productId"));
        JSONObject answer = paySuccessed(only(received()));
        assertEquals("gem_pack_2", answer.getString("storeId"));
        assertEquals("cp-0002", answer.getString("cpOrderId"));
    }

    @Test
    public void payFailsWithoutStoreIdOrWhenGooglePlayRefusesTheConsume() throws Exception {
        MainActivity main = start();
        PluginManager.pay(new String[] {"cpOrderId=cp-0001"});
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("onPayFailed", only(received()).split(" ", 2)[0]);

        PluginManager.pay(PAY);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The purchase data carries a token the billing service never issued, so the consume is
        // refused and the game gets onPayFailed instead of a success.
        JSONObject unknown = new JSONObject().put("orderId", "GPA.1").put("productId", "gem_pack_1")
                .put("purchaseToken", "not-a-token").put("developerPayload", "storeId:::gem_pack_1---");
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", unknown.toString()));
        assertEquals("onPayFailed", only(received()).split(" ", 2)[0]);
    }

    @Test
    public void payFailsWhenBillingCannotBeBound() throws Exception {
        // Makes the bind of Play's billing service fail, so setup reports code 3 at once and the
        // first pay returns that setup message.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        start();
        PluginManager.pay(PAY);
        assertEquals("onPayFailed Billing service unavailable on device.", only(received()));
    }

    /**
     * Fails with the full message list as its text unless exactly one message arrived.
     */
    private static String only(List<String> messages) {
        assertEquals(messages.toString(), 1, messages.size());
        return messages.get(0);
    }

    private static JSONObject paySuccessed(String message) throws Exception {
        String[] parts = message.split(" ", 2);
        assertEquals("onPaySuccessed", parts[0]);
        return new JSONObject(parts[1]);
    }
}
