// Stand-in for the Unity engine's UnityPlayer, which is not to be had here: it logs the message
// that the scene's game object would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
	Log.v("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
