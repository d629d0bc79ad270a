package com.dallenex.nativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The example: does Unity's part under Robolectric. Run it with: mvn -B -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;

		PopupManager.ShowNativePopup("Menu", "OnQuit", "Quit?", "Leave the game?", "Stay", "Quit");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A device with no PDF viewer: OpenFile copies the file to Downloads.
		File file = new File(activity.getFilesDir(), "manual.pdf");
		Files.write(file.toPath(), "%PDF-1.4".getBytes());
		NativeUtils.OpenFile(file.getPath(), "manual.pdf", "Menu", "OnOpen");

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("UnitySendMessage " + item.msg);
	}
}
