// Stand-in for Unity's player, which is not to be had here: it only logs each message that the
// plug-in sends, under the tag "Unity", so that a run shows it and a test can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Logs only, unlike Unity, which invokes methodName on gameObject.
        Log.d("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
