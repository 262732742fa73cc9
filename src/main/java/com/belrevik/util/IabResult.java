package com.belrevik.util;

/**
 * The result of an in-app billing call: the response code of Google Play's billing service, or one
 * of IabHelper's own, and a message that tells what happened.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
    /**
     * Every code but 0 counts as a failure, IabHelper's negative ones included.
     */
    public boolean isFailure() { return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK; }
}
