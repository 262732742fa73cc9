/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which can't be had outside a Unity
 * build. No game receives the messages here, so each one goes to the Android log, on one line under
 * the tag "UnityPlayer", as "gameObject.methodName message".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + " " + message);
    }
}
