/*
 * Launches a sign-in activity for a Unity game and reports the outcome to the Unity object "SDK".
 * Init must run first: it keeps the host activity and creates the shared preferences and editor,
 * which Login and Logout then use. Login stores the caller's JSON, picks "login" or "relogin" from
 * a saved flag, and starts the activity under a fixed request code. The host must pass its results
 * to onActivityResult, which adds the returned id and token to that JSON, sends onLoginSuccessed
 * and sets the flag to "true". Logout sets the flag back to "false".
 */
package com.belrevik.googleaccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.google.samples.quickstart.signin.SignInActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountManager {

    /**
     * onActivityResult acts only on results that come back with this code.
     */
    private final static int RequestCode = 95270;

    private Activity mActivity;
    public JSONObject jsonObject;
    /**
     * These are static, so all instances share them, and Init creates them only on its first call.
     */
    private static SharedPreferences sharedPreferences;
    private static Editor playerPrefs;

    public void Init(Activity activity) {
        this.mActivity = activity;
        if (sharedPreferences == null) {
            sharedPreferences = this.mActivity.getSharedPreferences(this.mActivity.getPackageName(), Context.MODE_PRIVATE);
            playerPrefs = sharedPreferences.edit();
        }
    }

    public void Login(JSONObject param) {
        jsonObject = param;
        Intent intent = new Intent(this.mActivity.getApplicationContext(), SignInActivity.class);
        intent.putExtra("skip", "我是MainActivity传过来的值Login！");
        // A key that was never written gives "", so the first Login sends "relogin". Only the
        // exact string "true" selects "login".
        String stateString = sharedPreferences.getString("SignInActivity_Login_state", "");
        if (stateString.equals("true")) {
            intent.putExtra("optype", "login");
        } else {
            intent.putExtra("optype", "relogin");
        }
        this.mActivity.startActivityForResult(intent, RequestCode);
    }

    //置灯操作，退出登录时调用此方法，下次登录时能够正常登录
    public void Logout() {
        playerPrefs.putString("SignInActivity_Login_state", "false");
        playerPrefs.commit();
    }

    /**
     * Results tagged with any other request code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GoogleAccountManager", "RequestCode:" + requestCode);

        switch (requestCode) {
            case RequestCode: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                    {
                        //成功后的操作
                        Bundle bundle=data.getExtras();
                        String result= bundle.getString("rs");
                        String msg = bundle.getString("message");
                        Log.d("GoogleAccountManager", result+":"+msg);
                        try {
                        	// msg must hold userId and tokenData. If either is missing, Unity gets
                        	// onLoginFailed and the state stays unchanged.
                        	JSONObject jsonResult = new JSONObject(msg); 
                            String openid = jsonResult.getString("userId");
                            String  tokenData = jsonResult.getString("tokenData");
                            // These fields are added to the object passed to Login, so Unity gets
                            // the caller's own fields along with them. userId and LoginChannelUid
                            // hold the same id.
                            jsonObject.put("userId",openid);
                            jsonObject.put("LoginChannelUid",openid);
                            jsonObject.put("tokenData",tokenData);
                            jsonObject.put("loginState","true");
                            UnityPlayer.UnitySendMessage("SDK", "onLoginSuccessed", jsonObject.toString());

                            playerPrefs.putString("SignInActivity_Login_state", "true");
                            playerPrefs.commit();


                        } catch (JSONException e) {
                            e.printStackTrace();
                            UnityPlayer.UnitySendMessage("SDK", "onLoginFailed", e.getMessage());
                        }   

                        break;
                    }
                    // A cancel sends nothing to Unity. Any result code other than OK or CANCELED
                    // sends onLoginFailed with "Cancelled".
                    case Activity.RESULT_CANCELED:
                    {
                        //取消后的操作
                        break;
                    }
                    default:
                    {
                        //取消后的操作
                        UnityPlayer.UnitySendMessage("SDK", "onLoginFailed", "Cancelled");
                        break;
                    }
                }

                break;
            }

            default:
                break;
        }
    }
}
