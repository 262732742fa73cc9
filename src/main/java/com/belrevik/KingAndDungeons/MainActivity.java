/*
 * Forwards each lifecycle callback of the Unity activity to the ChannelPlugin singleton, in every
 * case after the superclass has handled it.
 */
package com.belrevik.KingAndDungeons;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: hands its lifecycle on to ChannelPlugin.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before ChannelPlugin.onCreate runs, so the activity is already in
        // PluginManager.context from then on; the tests check that it is this instance.
        PluginManager.context = this;
        ChannelPlugin.getInstance().onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChannelPlugin.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelPlugin.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelPlugin.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChannelPlugin.getInstance().onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelPlugin.getInstance().onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChannelPlugin.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens started for a result, such as the purchase screen, come back here;
        // the tests hand them in through this method and expect the pay answer to follow.
        ChannelPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ChannelPlugin.getInstance().onLowMemory();
    }
}
