/*
 * Stand-in for Unity's player class (engine code that can't be had here). It holds only what the
 * plug-in uses: the current activity, and UnitySendMessage, which logs each message under the tag
 * "UnitySendMessage" instead of handing it to a scene's GameObject.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
