// A plain stand-in for Unity's own UnityPlayer, the host's class: not Unity's code and never packed
// into the plug-in jar. The host sets currentActivity; messages to the game are written to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
