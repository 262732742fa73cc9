/*
 * Stand-in for Unity's player activity com.unity3d.player.UnityPlayerActivity, the parent of the
 * game's MainActivity: a plain Activity, since no Unity player runs here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
