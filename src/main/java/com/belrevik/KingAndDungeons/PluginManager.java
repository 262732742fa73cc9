/*
 * Holds the static entry points the Unity game calls, along with small helpers. Most entry points
 * log the call, turn string or JSON arguments into maps or fields, and forward them to the
 * ChannelPlugin singleton. They catch exceptions so that failures are only logged. loadDeviceInfo
 * logs device and currency details and then starts SDK initialisation. The static context must be
 * set before updateGame, getWifiMacAddress or showConfirmDlg runs. The helpers build URL-encoded
 * query strings, send form POSTs, and pack or unpack payload strings that put ":::" between key
 * and value and "---" after each pair.
 */
package com.belrevik.KingAndDungeons;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供给unity的工具类
 */
public class PluginManager {

    /**
     * Appended after every pair in getUrl; the final one is stripped.
     */
    private static String URL_PARAM_CONNECT_FLAG = "&";

    /**
     * Used for the package manager, starting activities, the Wi-Fi service and building dialogs;
     * it must be set by the caller first.
     */
    public static Context context;

    // 初始化设备信息
    public static void loadDeviceInfo() {
        // "?" remains when the locale has no usable currency. Currency.getInstance throws for a
        // locale without a supported country (for example a language-only locale), and that
        // exception is caught below.
        String LocaleCurrencyCode = "?";
        String LocaleCurrencySymbol = "?";
        try {
        	// 所在地区的Java对象
            Locale locale = Locale.getDefault();
            if (locale != null) {
                Currency currency = Currency.getInstance(locale);
                if (currency != null) {
                    LocaleCurrencyCode = currency.getCurrencyCode();
                    LocaleCurrencySymbol = currency.getSymbol();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("PluginManager", "Version : " + android.os.Build.VERSION.RELEASE);
        Log.i("PluginManager", "Model : " + android.os.Build.MODEL);
        Log.i("PluginManager", "LocaleCurrencyCode:" + LocaleCurrencyCode);
        Log.i("PluginManager", "LocaleCurrencySymbol:" + LocaleCurrencySymbol);
        // Initialises ChannelPlugin with empty parameters. ChannelPlugin.onCreate sets its
        // Activity just before calling this, so init sees a non-null Activity.
        initSdk("");
    }

    public static void initCallBackGameObject(String gameObjectName, String methodName) {
        Log.d("java_call", "initCallBackGameObject.");
    }

    /**
     * sdk初始化（游戏初始化的时候调用）
     *
     * @param initParams 配置信息
     */
    public static void initSdk(String initParams) {
        Log.d("java_call", "initSdk." + initParams);
        try {
            // Any exception from init is logged here and not passed back to the caller.
            ChannelPlugin.getInstance().init(initParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登陆
     *
     * @param loginChannelId 登陆渠道
     */
    public static void login(String loginChannelId) {
        Log.d("java_call", "login." + loginChannelId);
        try {
			// Catches the declared JSONException as well as the NullPointerException thrown for a
			// null channel id.
			ChannelPlugin.getInstance().login(loginChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * 获取商品信息
     */
    public static void requestProducts() {
        Log.d("java_call", "requestProducts.");
        try {
            ChannelPlugin.getInstance().requestProducts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录IAP商品列表
     *
     * @param goods 商品列表
     */
    public static void InitIAP(String[] goods) {
        Log.d("java_call", "InitIAP ：");
        // The goods are only logged. A null array throws NullPointerException here, and this
        // method does not catch it.
        for (int i = 0, len = goods.length; i < len; i++) {
            Log.d("java_call", "InitIAP ："+goods[i]);
        }
    }

    /**
     * 支付
     */
    public static void pay(String params) {
        // This single-string overload only logs the call; the String[] overload builds the payment
        // map and starts the payment.
        Log.d("java_call", "pay ");
    }

    /**
     * 支付
     *
     */
    public static void pay(String[] params) {
        // For example, {"price=6", "note="} becomes price→"6" and note→"null". If the plugin was
        // never initialised, ChannelPlugin.pay returns quietly and no failure is reported.
        Log.d("java_call", "pay array");
        if (params == null)
            return;
        try {
            Map<String, String> paramMap = new HashMap<String, String>();
            for (String str : params) {
                // Entries without "=" are skipped. Each splits at its first "=", so "a=b=c" keeps
                // "b=c". "a=" is stored as the text "null". For a repeated key the last one wins.
                if (str.contains("=")) {
                    String[] arr = str.split("=", 2);
                    if (arr[1].isEmpty()) {
                        paramMap.put(arr[0], "null");
                    } else {
                        paramMap.put(arr[0], arr[1]);
                    }
                }
            }

            // Log order follows HashMap iteration, so it is not the order the parameters were
            // passed in.
            for (String key : paramMap.keySet()) {
                Log.i("PluginManager", key + "=" + paramMap.get(key));
            }

            ChannelPlugin.getInstance().pay(paramMap);
        } catch (Exception e) {
        	// Any exception, including one thrown by the billing manager, is reported to Unity as
        	// onPayFailed with the text "Exception".
        	UnityPlayer.UnitySendMessage("SDK", "onPayFailed", "Exception");
            e.printStackTrace();
        }
    }

    ////// 仅用于谷歌支付///////////////////////////////////
    public static void Purchase(String json) {
        // Expects JSON with string fields "storeId" and "cpOrderId". A missing field or bad JSON
        // raises JSONException, which is logged: no purchase starts and Unity is not told. Only
        // JSONException is caught here.
        Log.d("java_call", "Purchase:" + json);

        JSONObject jsonParam = null;
        String storeId = "", cpOrderId = "";
        try {
            jsonParam = new JSONObject(json);
            storeId = jsonParam.getString("storeId");
            cpOrderId = jsonParam.getString("cpOrderId");
            ChannelPlugin.getInstance().Purchase(storeId, cpOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 登出
     */
    public static void logout() {
        // ChannelPlugin.loginOut runs first and notifies Unity; only then is sendLogoutMsg(false)
        // started on a background thread.
        try {
            ChannelPlugin.getInstance().loginOut();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendLogoutMsg(false);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换账号
     */
    public static void accountSwitch() {
        try {
            ChannelPlugin.getInstance().switchAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出游戏
     */
    public static void quit() {
        // No try/catch here, so exceptions from quit reach the caller.
        ChannelPlugin.getInstance().quit();
    }

    /**
     * 显示浮标（空实现）
     */
    public static void showToolBar() {
    }

    /**
     * 隐藏浮标（空实现）
     */
    public static void hideToolBar() {
    }

    /**
     * 更新游戏角色
     */
    public static void submitLoginGameRole(String[] groupArrays) {
        // Unlike pay, "key=" stores an empty string rather than "null". A null array throws
        // NullPointerException, which the catch below logs.
        try {
            Map<String, String> roleDataMap = new HashMap<String, String>();

            for (String str : groupArrays) {
                if (str.contains("=")) {
                    String[] arr = str.split("=", 2);
                    roleDataMap.put(arr[0], arr[1]);
                }
            }

            // A missing or empty roleName falls back to roleId.
            if (TextUtils.isEmpty(roleDataMap.get("roleName"))) {
                // For example, {"roleId=42"} gives roleName "42". If roleId is also missing,
                // roleName is set to null.
                roleDataMap.put("roleName", roleDataMap.get("roleId"));
            }

            ChannelPlugin.getInstance().submitLoginGameRole(roleDataMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendDataToTalkingData(String event, String[] extraParam) {
    }

    public static void updateGame(String url) {
        // The text "null" is treated the same as a missing URL.
        if(url == null || url.equals("") || url.equals("null")) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);

        // The activity is started only if some activity can handle the VIEW intent; otherwise the
        // call silently does nothing.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if(resolveInfos.size() > 0) {
            context.startActivity(intent);
        }

    }

    public static String doPost(final String url, final Map<String, String> paramsMap) throws Exception {
        HttpURLConnection conn = null;
        String line = "";
        String result = "";
        try {
            String param = getUrl(paramsMap);
            String requestUrl = "";
            if (url.indexOf("?") == -1) {
                requestUrl = url + "?" + param;
            } else {
                requestUrl = url + "&" + param;
            }

            URL urlObj = new URL(requestUrl);
            conn = (HttpURLConnection) urlObj.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            conn.connect();

            OutputStream out = conn.getOutputStream();
            out.write(param.getBytes("utf-8"));
            out.flush();
            out.close();


            int resultCode = conn.getResponseCode();
            // A non-200 error body is only printed. The input stream is still read afterwards, and
            // for 4xx/5xx codes that read throws, so those responses end up as the wrapped
            // Exception below.
            if (HttpURLConnection.HTTP_OK != resultCode) {
                StringBuilder sb = new StringBuilder();
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    while((line=in.readLine())!= null) {
                        sb.append(line);
                    }
                    in.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    if(in != null) {
                        try {
                            in.close();
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    }
                }

                System.out.println("result code:[" + resultCode + "]" + sb.toString());
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // Lines are joined without separators, so line breaks in the response are lost.
            while((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();

        } catch (Exception e) {
            // Every failure is rethrown as a plain Exception whose message holds the cause's
            // toString; the cause itself is not attached.
            throw new Exception("Error occur execute HttpRemoteProxy.performImpl(), the caused by " + e);
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Only values are URL-encoded in UTF-8; keys are appended as they are, and null values become
     * empty. For example, {a="x y", b=null} gives "a=x+y&b=" in map iteration order.
     */
    public static String getUrl(final Map paramsMap) {
        if(paramsMap == null || paramsMap.keySet().size() == 0) {
            return "";
        }

        StringBuffer urlStrBuffer = new StringBuffer();
        for(Object key : paramsMap.keySet()) {
            String keyStr = String.valueOf(key);
            // The lookup uses the key's string form, so a non-String key such as Integer 1 is not
            // found as "1" and its pair is skipped.
            if (paramsMap.containsKey(keyStr)) {
                Object val = paramsMap.get(keyStr);
                String valStr = "";

                if (val != null) {
                    valStr = val.toString();
                }

                try
                {
                    valStr = URLEncoder.encode(valStr, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                urlStrBuffer.append(keyStr).append("=").append(valStr).append(URL_PARAM_CONNECT_FLAG);
            }
        }

        String buf = urlStrBuffer.toString();
        // 去掉最后一个字符(&符号)
        if (URL_PARAM_CONNECT_FLAG.equals("" + buf.charAt(buf.length() - 1))) {
            buf = buf.substring(0, buf.length() - 1);
        }

        return buf;
    }

    @SuppressLint("DefaultLocale")
    private  static String getWifiMacAddress() {
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0") &&
                    !intf.getName().equalsIgnoreCase("eth0") &&
                    !intf.getName().equalsIgnoreCase("eth1") &&
                    !intf.getName().equalsIgnoreCase("eth2")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac==null){

                    WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = mWifi.getConnectionInfo();
                    return wifiInfo.getMacAddress();
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Negative bytes format as their unsigned value (-1 gives "FF"). For example,
                    // bytes {0x0A, 0x1B} end up as "0a:1b" after the trailing colon is removed and
                    // the text is lowercased.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString().toLowerCase();
            }
        } catch (Exception ignored) { }

        WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifi.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * 显示确认对话框
     * @param title 对话框标题
     * @param message 显示的信息
     * @param onOk 确认操作OnClick实现
     * @param onCancel 取消操作OnClick实现
     */
    public static void showConfirmDlg(String title, String message, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        // The context must be able to host a dialog. A null listener is replaced by one that only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("确认", onOk == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : onOk);
        builder.setNegativeButton("取消", onCancel == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : onCancel);
        builder.create().show();
    }

    public static  Map<String,String> GetDeveloperPayloadPayInfo(String developerPayload){

        Map<String,String> paramMap = new HashMap<String, String>();
        // For example, "a:::1---b:::2---" gives {a=1, b=2}. split drops the trailing empty piece,
        // pieces without ":::" are ignored, and each piece is cut at its first ":::".
        String[] developerPayloadSplit = developerPayload.split("---");

        for(String everyDeveloperPayloadSplit : developerPayloadSplit){
            if(everyDeveloperPayloadSplit.contains(":::")){
                int index = everyDeveloperPayloadSplit.indexOf(":::");

                paramMap.put(everyDeveloperPayloadSplit.substring(0, index), everyDeveloperPayloadSplit.substring(index + 3));
            }
        }

        return paramMap;
    }

    /**
     * Produces "k:::v---" for each entry, keeps the trailing "---", and writes null values as
     * "null". Parsing it back with GetDeveloperPayloadPayInfo gives the same map only when no key
     * contains ":::" and no key or value contains "---".
     */
    public static  String GetDeveloperString(Map<String,String> paramMap){

        String DeveloperString = "";


        for(String key : paramMap.keySet()){

           DeveloperString += key+":::"+paramMap.get(key)+"---";

        }

        return DeveloperString;
    }

    /**
     * Called on background threads from ChannelPlugin.onResume (true), ChannelPlugin.onPause
     * (false) and logout (false).
     */
    public static void sendLogoutMsg(boolean value) {}
}
