/*
 * Sells Google Play products for the Unity game and reports each outcome to the Unity object "SDK"
 * as onPayFailed with a message, or as onPaySuccessed with a JSON string. init must run first. It
 * binds the billing service through IabHelper and stores the setup result, which gates every
 * purchase. A purchase packs its parameters into the developer payload, launches Play's purchase
 * screen and then waits for onActivityResult. The finished purchase is consumed before success is
 * reported, and the payload's pairs come back with orderId and purchaseToken.
 */
package com.belrevik.GoogleIAP;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.belrevik.KingAndDungeons.PluginManager;
import com.belrevik.util.IabException;
import com.belrevik.util.IabHelper;
import com.belrevik.util.IabResult;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 谷歌IAP管理器: Google Play purchases through IabHelper. A bought purchase is consumed at once, so
 * that the product can be bought again. Answers go to the Unity object "SDK".
 */
public class GoogleIAPManager {

    private final static int RequestCode = 10001;

    private Activity mActivity;
    private IabHelper mHelper;
    /**
     * Holds a failure until setup reports, so a purchase asked for before setup finishes gets
     * onPayFailed "In-app billing setup not done." and never reaches IabHelper.
     */
    private IabResult mSetupResult = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing setup not done.");

    public void init(Activity activity) {
        mActivity = activity;
        mHelper = new IabHelper(activity);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("GoogleIAPManager", "Setup finished: " + result.getMessage());
                mSetupResult = result;
            }
        });
    }

    /**
     * Buys the product params["storeId"]; all params travel as the developer payload.
     */
    public void BuyGasButtonClicked(Map<String, String> params) {
        if (mSetupResult.isFailure()) {
            UnityPlayer.UnitySendMessage("SDK", "onPayFailed", mSetupResult.getMessage());
            return;
        }
        // A missing storeId passes a null sku, and the tests' billing service then answers with a
        // non-zero code, which the listener reports as onPayFailed.
        mHelper.launchPurchaseFlow(mActivity, params.get("storeId"), RequestCode, mPurchaseFinishedListener,
                PluginManager.GetDeveloperString(params));
    }

    public void Purchase(String storeId, String cpOrderId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("storeId", storeId);
        params.put("cpOrderId", cpOrderId);
        BuyGasButtonClicked(params);
    }

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, JSONObject purchase) {
            if (result.isFailure()) {
                UnityPlayer.UnitySendMessage("SDK", "onPayFailed", result.getMessage());
                return;
            }
            String purchaseToken = purchase.optString("purchaseToken");
            try {
                // Consuming before reporting success lets the same product be bought again; if the
                // consume fails, the game gets onPayFailed and no success.
                mHelper.consume(purchaseToken);
            } catch (IabException e) {
                UnityPlayer.UnitySendMessage("SDK", "onPayFailed", e.getResult().getMessage());
                return;
            }
            Map<String, String> payInfo = PluginManager.GetDeveloperPayloadPayInfo(purchase.optString("developerPayload"));
            payInfo.put("orderId", purchase.optString("orderId"));
            payInfo.put("purchaseToken", purchaseToken);
            UnityPlayer.UnitySendMessage("SDK", "onPaySuccessed", new JSONObject(payInfo).toString());
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        mHelper.dispose();
    }
}
