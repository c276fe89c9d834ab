// A plain stand-in for Unity's UnityPlayer, which the game that loads the plug-in brings: it only
// logs each message sent to a game object, under the tag "Unity", so runs and tests can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
