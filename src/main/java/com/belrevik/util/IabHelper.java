/*
 * Talks to Google Play's in-app billing service (API 3) over a bound service connection.
 * startSetup binds the service and reports whether billing is supported. Once that succeeds,
 * launchPurchaseFlow asks for a buy intent and starts Play's purchase screen, keeping the request
 * code and listener until the host activity passes the screen's result to handleActivityResult.
 * consume spends a purchase's token, and dispose unbinds. Outcomes reach callers as IabResult
 * values through listeners, while consume throws IabException instead.
 */
package com.belrevik.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs Google Play's in-app billing service (version 3): setup, the purchase flow, consumption.
 * Each call reports an IabResult; consume throws IabException.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are the helper's own, for failures on this side of the service call, so they
     * stay apart from the service's response codes.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** On success purchase is the INAPP_PURCHASE_DATA JSON, else null. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, JSONObject purchase);
    }

    private Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * The pending purchase flow is set only after the purchase screen has started and cleared when
     * its result is handled, so one flow at a time is tracked and a later launch replaces the
     * earlier listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // onServiceConnected runs asynchronously after a successful bind, on each connection, and
        // only then is mService usable; purchase and consume calls need that setup to have
        // succeeded.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, "isBillingSupported: response " + response));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android requires service intents to be explicit, and naming the package makes this one
        // so.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            // When the bind fails, the listener is called at once on the caller's thread with code
            // 3.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // Non-zero answers end the flow here; for example, RESPONSE_CODE 7 for sku gem_pack_1
            // gives "Unable to buy item gem_pack_1: response 7" and a null purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + ": response " + response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // Recorded only after the screen has started, so a failed launch leaves no pending
            // flow for handleActivityResult to match.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
        } catch (SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while launching purchase flow."), null);
        }
    }

    /** Returns false for a request code that no purchase flow of this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a repeated result for the same request code returns
        // false and the listener runs once per launch.
        mPurchaseListener = null;

        // No data counts as a cancel, while data without RESPONSE_CODE counts as success until the
        // result code is checked.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // A screen that returns RESULT_CANCELED with no error code is still a cancel: response
        // becomes 1, reported as "Purchase failed: response 1".
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed: response " + response), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), new JSONObject(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA)));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to read the purchase data."), null);
        }
        return true;
    }

    public void consume(String purchaseToken) throws IabException {
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchaseToken);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming purchase: response " + response);
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming purchase.", e);
        }
    }

    public void dispose() {
        // Unbinds only if a bind succeeded; clearing the listener makes a late purchase result
        // return false.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }
}
