package com.dallenex.nativeplugin;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Fragment.requestPermissions exists only from API 23.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionsCheck extends Fragment
{
	/**
	 * Static, so all instances share one callback target, and the latest newInstance call wins.
	 */
	private static String GAMEOBJECT_NAME = "";
	private static String CALLBACK = "";

	static PermissionsCheck newInstance(String gameObjectName, String callback, String permissionString) {
		PermissionsCheck f = new PermissionsCheck();
		GAMEOBJECT_NAME = gameObjectName;
		CALLBACK = callback;
		// The fragment must be attached to the activity before it can request, on the UI thread,
		// while Unity calls from its own.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(f, null).commit();
				UnityPlayer.currentActivity.getFragmentManager().executePendingTransactions();
				// Request code 1 is matched in onRequestPermissionsResult.
				f.requestPermissions(new String[]{permissionString}, 1);
			}
		});
		return f;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		Log.d("Unity", "REQUEST CODE::" + requestCode);
		if( requestCode == 1 ) {
			// Only the first result is read. An empty array, from an interrupted request, reports
			// "false".
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, CALLBACK, "true");
			} else {
				// permission was not granted
				UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, CALLBACK, "false");
			}
		} else {
			// unexpected request code, treat as not granted
			UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, CALLBACK, "false");
		}
	}
}
