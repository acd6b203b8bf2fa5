/*
 * Stand-in for the Unity engine's player, which is not rebuilt here. It holds the running Unity activity, and,
 * with no C# side to receive them, logs Unity's messages under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;


	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		Log.i( "Unity", gameObject + "." + methodName + ": " + message );
	}
}
