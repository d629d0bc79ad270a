package com.dallenex.nativeplugin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Static entry points called from Unity. Every method works on UnityPlayer.currentActivity, and
 * results go back to Unity by UnitySendMessage to a named game object and handler.
 */
public class NativeUtils
{
	/**
	 * One shared dialog. It is created on the first ShowLoadingSpinner call and bound to the
	 * activity current at that time, then reused by later show and hide calls.
	 */
	private static ProgressDialog _progressBar;

	/**
	 * Brings up a system pop up to open a file at specified location
	 * @param pathToFileWithExtension path to file (e.g. Application.persistentDataPath + "/someFile.ext")
	 * @param fileNameWithExtension name of file (e.g. "someFile.ext")
	 * @param callbackGameObject name of game object to send result to
	 * @param callbackHandler name of function in callback game object
	 */
	public static void OpenFile(String pathToFileWithExtension, String fileNameWithExtension, String callbackGameObject, String callbackHandler)
	{
		File file = new File(pathToFileWithExtension);

		Intent target = new Intent(Intent.ACTION_VIEW);
		// The type is always application/pdf, whatever the extension, so the chooser offers only
		// apps that accept PDF.
		target.setDataAndType(Uri.fromFile(file), "application/pdf");
		// The opened viewer is not kept in the back stack once the user leaves it.
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// With no viewer for the file, or any exception from starting the chooser, the file is
		// copied to Downloads below. When the chooser opens, no callback is sent.
		try
		{
			if (target.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) == null)
				throw new ActivityNotFoundException();
			Intent intent = Intent.createChooser(target, "Open With");
			UnityPlayer.currentActivity.startActivity(intent);
		}
		catch (Exception e)
		{
			// No viewer available: copy the file to the public Downloads folder instead
			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileNameWithExtension;

			File destFile = new File(filePath);
			try
			{
				// Overwrites a Downloads file with the same name. The callback gets "Success" or
				// "Fail" only on this fallback path.
				FileUtils.copyFile(file, destFile);
				UnityPlayer.UnitySendMessage(callbackGameObject, callbackHandler, "Success");
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				UnityPlayer.UnitySendMessage(callbackGameObject, callbackHandler, "Fail");
			}
		}
	}

	/**
	 * Brings up a "Share via" OS dialog for the specified image
	 * @param pathToFileWithExtension path to file (e.g. Application.persistentDataPath + "/someFile.png")
	 */
	public static void SaveImage(String pathToFileWithExtension)
	{
		File file = new File(pathToFileWithExtension);

		Intent target = new Intent(Intent.ACTION_SEND);
		target.setType("image/png");
		Uri uri = Uri.fromFile(file);
		target.putExtra(Intent.EXTRA_STREAM, uri);

		Intent intent = Intent.createChooser(target, "Share via");
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Brings up a "Share via" OS dialog for the specified video
	 * @param pathToFileWithExtension path to file (e.g. Application.persistentDataPath + "/someFile.mp4")
	 */
	public static void SaveVideo(String pathToFileWithExtension)
	{
		File file = new File(pathToFileWithExtension);

		Intent target = new Intent(Intent.ACTION_SEND);
		target.setType("video/mp4");
		Uri uri = Uri.fromFile(file);
		target.putExtra(Intent.EXTRA_STREAM, uri);

		Intent intent = Intent.createChooser(target, "Share via");
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Returns true if we have sufficient access to the camera, false otherwise.
	 * @return bool: true if camera has sufficient access
	 */
	public static boolean HasCameraAccess()
	{
        // Starts as true, so SDK levels below 22 report access without any check.
        boolean hasAccess = true;
        System.out.println("[NativeUtils JAR] HasCameraAccess() Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			System.out.println("[NativeUtils JAR] SDK < 22, returning 'true' for camera permission");
		}
        else
		{
			// Logs the raw result. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1.
			System.out.println("[NativeUtils JAR] --> " + ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.CAMERA));
			if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			{
				System.out.println("[NativeUtils JAR] Manifest.permission.CAMERA PERMISSION_GRANTED");
			}
			else
			{
				System.out.println("[NativeUtils JAR] Manifest.permission.CAMERA permission not granted!!");
                hasAccess = false;
			}
		}

		return hasAccess;
	}

	/**
	 * Returns true if we have sufficient access to storage, false otherwise.
	 */
	public static boolean HasStorageAccess()
	{
		// Android version check only needed after API level 22. Below API level 22 the manifest permissions
		// is all you need to get the permission. Above API level 22 you need more granular control so you
		// the default permissions are off and you need to use ActivityCompat to request the permissions.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requests access to the camera
	 */
	public static void RequestCameraAccess()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			// Returns at once. The grant arrives asynchronously on the activity, and no callback
			// is sent from here. Storage requests use the same request code, 1.
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.CAMERA}, 1);
		}
	}

	/**
	 * Requests access to storage
	 */
	public static void RequestStorageAccess()
	{
		// if we're on an API level less than 22, we don't need to explicitly request permissions. Just exit
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	/**
	 * Returns an integer corresponding to the rotation of the primary camera. Note:
	 * only return degrees of 0, 90, 180, and 270
	 */
	public static int GetCameraOrientation()
	{
		// Stays 0 when no back-facing camera exists.
		int orientation = 0;

		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; ++i)
		{
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);

			// The first back-facing camera found decides the result, and any others are ignored.
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				orientation = cameraInfo.orientation;
                break;
			}
		}

		return orientation;
	}

	/**
	 * Shows a loading spinner on top of the current activity
	 */
	public static void ShowLoadingSpinner()
	{
		// Unity calls from its own thread; the dialog is made and shown on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_progressBar == null)
				{
					_progressBar = new ProgressDialog(UnityPlayer.currentActivity);
					// Cancelable, so the back key can dismiss the spinner without HideLoadingSpinner.
					_progressBar.setCancelable(true);
					_progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}

				_progressBar.show();
			}
		});
	}

	/**
	 * Hides the loading spinner
	 */
	public static void HideLoadingSpinner()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_progressBar != null)
				{
					// hide() keeps the dialog for reuse, so the next show() redisplays the same instance.
					// Does nothing if the spinner was never shown.
					_progressBar.hide();
				}
			}
		});
	}

}
