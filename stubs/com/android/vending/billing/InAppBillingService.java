/*
 * Stand-in for Google Play's side of in-app billing: its billing service and its purchase screen,
 * which can't be had here. The service says billing is supported and hands out the purchase screen;
 * the screen answers unpaid (RESULT_CANCELED, RESPONSE_CODE 1) unless a test's own call to
 * setPaying(true) has set it to pay. A bought product stays owned until its purchase is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    /** Product id to the token of its unconsumed purchase. */
    private static final Map<String, String> owned = new HashMap<String, String>();
    private static boolean paying;

    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 for any version or type; Google Play answers 3 for an API version it lacks.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        // 4: item unavailable; 7: item already owned.
        int response = TextUtils.isEmpty(sku) ? 4 : owned.containsKey(sku) ? 7 : 0;
        bundle.putInt("RESPONSE_CODE", response);
        if (response == 0) {
            Intent screen = new Intent(context, PurchaseActivity.class)
                    .putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // 8: item not owned.
        return owned.values().remove(purchaseToken) ? 0 : 8;
    }

    /** The purchase screen: it shows nothing and answers at once. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!paying) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            } else {
                String productId = getIntent().getStringExtra("productId");
                String token = UUID.randomUUID().toString();
                JSONObject purchase = new JSONObject();
                try {
                    purchase.put("orderId", "GPA." + UUID.randomUUID());
                    purchase.put("productId", productId);
                    purchase.put("purchaseToken", token);
                    purchase.put("developerPayload", getIntent().getStringExtra("developerPayload"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.put(productId, token);
                // No INAPP_DATA_SIGNATURE extra is set here, unlike Google Play's answer.
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
            }
            finish();
        }
    }
}
