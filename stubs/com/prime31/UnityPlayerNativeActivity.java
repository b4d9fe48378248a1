/*
 * Stand-in for prime31's Unity activity (host code that can't be had here). It runs no engine:
 * when created it only makes itself UnityPlayer.currentActivity, as Unity's player does.
 */
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
