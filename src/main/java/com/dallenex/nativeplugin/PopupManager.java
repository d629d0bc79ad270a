/*
 * Shows modal native alert dialogs for Unity and reports the user's choice back by
 * UnitySendMessage to a named game object and method. Each ShowNativePopup overload stores the
 * callback target and the back-button result in static fields, then builds the dialog on the UI
 * thread. The button listeners and the shared key listener read those fields only when the user
 * acts, so a later call changes where an earlier open dialog reports.
 */
package com.dallenex.nativeplugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class PopupManager
{
	static String _callbackGameObject = "";
	static String _callbackHandler = "";

	// Stuff for creating native pop up
	static String _deviceBackButtonResult = "0";
	/**
	 * Back sends the stored default result and dismisses the dialog itself; returning false leaves
	 * the key event unconsumed.
	 */
	private static DialogInterface.OnKeyListener KeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.d("AndroidNative", "AndroidPopUp");
				UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackHandler, _deviceBackButtonResult);
				dialog.dismiss();
			}
			return false;
		}
	};
	public static void ShowNativePopup(final String callbackGameObject, final String callbackHandler, final String title, final String message, final String buttonText)
	{
		// With one button, back reports "0", the same as pressing that button.
		_callbackGameObject = callbackGameObject; _callbackHandler = callbackHandler; _deviceBackButtonResult = "0";

		// Unity calls from its own thread; the dialog is built and shown on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder popup = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
				popup.setTitle(title);
				popup.setMessage(message);
				popup.setPositiveButton(buttonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackHandler, "0"); // Send result button back
					}
				});
				popup.setOnKeyListener(KeyListener);
				// Non-cancelable, so back or an outside touch cannot close the dialog on its own;
				// back reaches only KeyListener, which sends a result before dismissing.
				popup.setCancelable(false);
				popup.show();
			}
		});
	}
	public static void ShowNativePopup(final String callbackGameObject, final String callbackHandler, final String title, final String description, final String buttonOneLabel, final String buttonTwoLabel)
	{

		// With two buttons, back reports "1", the same as the negative button.
		_callbackGameObject = callbackGameObject; _callbackHandler = callbackHandler; _deviceBackButtonResult = "1";

		// Unity calls from its own thread; the dialog is built and shown on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder popup = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
				popup.setTitle(title);
				popup.setMessage(description);
				popup.setPositiveButton(buttonOneLabel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackHandler, "0"); // Send result button back
					}
				});
				popup.setNegativeButton(buttonTwoLabel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackHandler, "1"); // Send result button back
					}
				});
				popup.setOnKeyListener(KeyListener);
				popup.setCancelable(false);
				popup.show();
			}
		});
	}

	/**
	 * Picks the light Material dialog theme on API 21 and above, and the Holo dialog theme below
	 * that; the lint suppression covers referencing the newer constant on older builds.
	 */
	@SuppressLint("InlinedApi")
	private static int GetTheme()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // Check if device version is Lollipop or greater
		{
			return android.R.style.Theme_Material_Light_Dialog;
		}
		else
		{
			return android.R.style.Theme_Holo_Dialog;
		}
	}
}
