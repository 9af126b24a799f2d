// Stand-in for the Unity engine's UnityPlayer (not served by any registry): it only logs each
// message that the Java side sends to Unity, under the tag "Unity", so that a run can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity that hosts the player, as Unity's C# side and its plug-ins read it. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + argument);
    }
}
