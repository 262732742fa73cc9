/*
 * Acts as a single shared bridge between the Unity game and the Google billing and Google account
 * managers. onCreate stores the Activity and then, through PluginManager.loadDeviceInfo, triggers
 * init, which passes that Activity to both managers. Most other calls return without acting until
 * init has run. Login, pay and purchase requests go to the managers, and every activity result is
 * handed to both of them. Logout and quit are reported back to the Unity object "SDK" through
 * UnitySendMessage, and onDestroy releases billing, finishes the Activity and ends the process.
 */
package com.belrevik.KingAndDungeons;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.belrevik.GoogleIAP.GoogleIAPManager;
import com.belrevik.googleaccount.GoogleAccountManager;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道插件，所有的渠道sdk都在这里调用
 */
public class ChannelPlugin {
    // 实例对象
    private static ChannelPlugin _instance;
    // 当前Activity
    private Activity mAct;
	//谷歌IAP管理器
    private GoogleIAPManager googleIapManager = new GoogleIAPManager();
    private GoogleAccountManager googleAccountManager = new GoogleAccountManager();
    
    /**
     * Set by init before either manager is initialised, so a manager that fails to initialise
     * still leaves the plugin marked as initialised, and init never runs again.
     */
    private boolean isInited = false;

    private ChannelPlugin() {
    }

    /**
     * Creates the single instance on the first call; later calls return that same object.
     */
    public static ChannelPlugin getInstance() {
        if (_instance == null)
            _instance = new ChannelPlugin();
        return _instance;
    }

    /**
     * 初始化接口
     *
     * @param params 初始化的必要参数
     */
    public void init(String params) {
        if (isInited) return;
        isInited = true;
        try {

        	// mAct must already have been set by onCreate. Each manager has its own try block, so
        	// one failing to initialise does not stop the other.
        	googleIapManager.init(mAct);
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
        try {
        	googleAccountManager.Init(mAct);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        isInited = true;
    }

    /**
     * 登陆接口：<br>
     * 目前只支持google渠道登陆
     */
    public void login(String loginChannelId) throws JSONException {
        // loginChannelId must not be null: the equals call below would throw NullPointerException,
        // which PluginManager.login catches and logs.
        if (!isInited) return;
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("loginChannelId", loginChannelId);
        
        // Only the id "google" is handled; any other id just logs an error, and no callback is
        // sent to Unity.
        if(loginChannelId.equals("google"))
        	googleAccountManager.Login(jsonParam);
        else
        {
        	Log.e("LoginManager", "loginChannelId Error");	
        }
        	


    }

    /**
     * 登出接口：<br>
     * 已初始化时登出渠道账号，并通知Unity登出成功
     */
    public void loginOut() {
        // The Unity "onLogoutSuccessed" message below is sent even when init never ran and no
        // account was signed out.
        if (isInited) {
            googleAccountManager.Logout();
        }
        //通知Unity中SDK对象的onLogoutSuccessed函数
        UnityPlayer.UnitySendMessage("SDK", "onLogoutSuccessed", "");
    }

    /**
     * 切换账号：<br>
     * 游戏中可能存在此功能
     */
    public void switchAccount() {
        // Switching is only a logout; signing in again is left to a later login call.
        if (!isInited) return;
        loginOut();
    }


    /**
     * 商品更新后的启动接口
     */
    public void requestProducts() {
        Log.d("ChannelPlugin", "requestProducts");
    }
    
    /**
     * 退出游戏：通知Unity中SDK对象的onQuit函数
     */
    public void quit() {
        if (!isInited) return;
        UnityPlayer.UnitySendMessage("SDK", "onQuit", "");

    }

    /**
     * showToolBar
     */
    public void showToolBar(int gravity) {
        if (!isInited) return;

    }

    /**
     * hideToolBar
     */
    public void hideToolBar() {
        if (!isInited) return;
    }

    /**
     * 支付接口
     */
    public void pay(final Map<String, String> params) {
        if (!isInited) return;
        googleIapManager.BuyGasButtonClicked(params);
    }
    
    /**
     * 仅用于谷歌支付
     */
    public void Purchase(String storeId, String cpOrderId) {
        if (!isInited) return;
        googleIapManager.Purchase(storeId, cpOrderId);
    }

    
    /**
     * 结束Activity并退出进程
     */
    public void exit() {
    	// Finishes the Activity and then ends the process at once. mAct must be set, so exit
    	// cannot be used before onCreate.
    	mAct.finish();
    	System.exit(0);
        
    }

    /**
     * 提交登陆游戏角色信息
     */
    public void submitLoginGameRole(Map<String, String> params) {
        if (!isInited) return;
    }

    public void sendDataToTalkingData(String event, String[] extraParam) {
    }

    /**
     * 以下为Android的生命周期方法
     */
    public void onCreate(Activity activity) {
        this.mAct = activity;
        PluginManager.loadDeviceInfo();
    }

    public void onResume() {
    	// Each resume starts a new thread that passes true to sendLogoutMsg; onPause does the same
    	// with false.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			PluginManager.sendLogoutMsg(true);
    		}
    	}).start();
    }

    public void onPause() {
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			PluginManager.sendLogoutMsg(false);
    		}
    	}).start();
    }

    public void onStop() {
    }

    public void onDestroy() {
    	// Billing is released before exit(), because exit() ends the process and nothing after it
    	// runs.
    	googleIapManager.onDestroy();
        exit();
    }

    public void onRestart() {

    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both managers receive every result, billing first.
    	googleIapManager.onActivityResult(requestCode, resultCode, data);
    	googleAccountManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onLowMemory() {
    }
}
