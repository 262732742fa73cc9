/*
 * Stand-in for the Google Sign-In screen of Google's quickstart sample: the sign-in service behind it
 * (Google Play services) can't be had here. It signs in the first Google account on the device and
 * shows nothing. With no Google account the sign-in fails with RESULT_FIRST_USER.
 */
package com.google.samples.quickstart.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_FIRST_USER);
        } else {
            JSONObject message = new JSONObject();
            try {
                message.put("userId", accounts[0].name);
                message.put("tokenData", UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            setResult(RESULT_OK, new Intent().putExtra("rs", "true").putExtra("message", message.toString()));
        }
        finish();
    }
}
