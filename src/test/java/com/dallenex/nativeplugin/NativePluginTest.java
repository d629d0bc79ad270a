/*
 * Robolectric tests that call NativeUtils, PopupManager and PermissionsCheck the way Unity would,
 * then check the intents, dialogs, permission requests and game messages that come out. Each test
 * gets a new activity, stored in UnityPlayer.currentActivity, because the code under test reaches
 * the activity only through that static field. Messages to the game are read back from the "Unity"
 * log tag through lastMessage. Calls that post work to the UI thread go through onUnityThread, so
 * their dialogs exist before any assertion runs.
 */
package com.dallenex.nativeplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		// Setting this before any call matters, because the code under test reads the activity
		// only from UnityPlayer.currentActivity.
		activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
	}

	/** The last message since the previous call, so that a repeated answer cannot stand in for a missing one. */
	private static String lastMessage()
	{
		// Draining the main looper first makes sure messages sent from posted work, such as button
		// clicks, are in the log before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// Clearing here means the next call sees only newer messages. Null means nothing was sent,
		// as in the PDF viewer case.
		ShadowLog.clear();
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	/** Makes a call as Unity does, from its own thread, then runs what it handed to the UI thread. */
	private static void onUnityThread(Runnable call) throws InterruptedException
	{
		Thread unity = new Thread(call);
		unity.start();
		// Join comes before idle so the runnable has already been posted when the looper is
		// drained. Without the join, idle could run first and the dialog would not exist yet.
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent startedChooser(String title)
	{
		// getNextStartedActivity takes the intent off the activity's list, so each chooser can be
		// checked only once.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private File writeFile(String name) throws Exception
	{
		File file = new File(activity.getFilesDir(), name);
		// The content "data" is what the copy test later reads back from Downloads.
		Files.write(file.toPath(), "data".getBytes());
		return file;
	}

	@Test
	public void openFileStartsChooserAroundPdfView() throws Exception
	{
		File file = writeFile("doc.pdf");
		// A DEFAULT-category filter for viewing application/pdf is what lets a resolver query for
		// a PDF view intent find an activity. That match sends OpenFile down the chooser path
		// instead of the copy path.
		ComponentName viewer = new ComponentName("viewer", "viewer.Pdf");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		NativeUtils.OpenFile(file.getPath(), "doc.pdf", "Game", "OnOpen");
		Intent view = startedChooser("Open With");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("application/pdf", view.getType());
		// The flags must equal exactly NO_HISTORY, so adding any other flag makes this fail.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, view.getFlags());
		assertNull(lastMessage());
	}

	@Test
	public void openFileCopiesToDownloadsWhenNoViewer() throws Exception
	{
		File file = writeFile("report.txt");
		// With no viewer registered, the file is copied. The copy takes the name from the second
		// argument, not from the source file.
		NativeUtils.OpenFile(file.getPath(), "copy.pdf", "Game", "OnOpen");
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "copy.pdf");
		assertEquals("data", new String(Files.readAllBytes(copy.toPath())));
		assertEquals("Game.OnOpen: Success", lastMessage());

		// The source file does not exist, so the copy fails and "Fail" is sent.
		NativeUtils.OpenFile(new File(activity.getFilesDir(), "missing").getPath(), "missing.pdf", "Game", "OnOpen");
		assertEquals("Game.OnOpen: Fail", lastMessage());
	}

	@Test
	public void saveImageSharesPng()
	{
		NativeUtils.SaveImage("/data/shot.png");
		assertShared("/data/shot.png", "image/png");
	}

	@Test
	public void saveVideoSharesMp4()
	{
		NativeUtils.SaveVideo("/data/clip.mp4");
		assertShared("/data/clip.mp4", "video/mp4");
	}

	private void assertShared(String path, String type)
	{
		Intent send = startedChooser("Share via");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void hasCameraAccessFollowsGrant()
	{
		// Robolectric grants no permissions by default, so the check starts out false.
		assertFalse(NativeUtils.HasCameraAccess());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(NativeUtils.HasCameraAccess());
	}

	@Test
	public void hasStorageAccessFollowsGrant()
	{
		assertFalse(NativeUtils.HasStorageAccess());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(NativeUtils.HasStorageAccess());
	}

	@Test
	public void requestCameraAccessAsksActivity()
	{
		NativeUtils.RequestCameraAccess();
		assertRequested(Manifest.permission.CAMERA);
	}

	@Test
	public void requestStorageAccessAsksActivity()
	{
		NativeUtils.RequestStorageAccess();
		assertRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void assertRequested(String permission)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{permission}, request.requestedPermissions);
		// Both request methods use request code 1.
		assertEquals(1, request.requestCode);
	}

	@Test
	public void cameraOrientationIsFirstBackCamera()
	{
		// With no cameras the result is 0. With only a front camera at 270 it is still 0. After
		// back cameras 1 (90) and 2 (180) are added, it is 90, because the first back camera found
		// wins.
		assertEquals(0, NativeUtils.GetCameraOrientation());
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		assertEquals(0, NativeUtils.GetCameraOrientation());
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, 180);
		assertEquals(90, NativeUtils.GetCameraOrientation());
	}

	private static void addCamera(int id, int facing, int orientation)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void loadingSpinnerShowsHidesAndIsReused() throws Exception
	{
		// The spinner must be cancelable. After Hide it stops showing, and a second Show reuses
		// the same Dialog object instead of building a new one.
		onUnityThread(NativeUtils::ShowLoadingSpinner);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertTrue(shadowOf(spinner).isCancelable());
		onUnityThread(NativeUtils::HideLoadingSpinner);
		assertFalse(spinner.isShowing());
		onUnityThread(NativeUtils::ShowLoadingSpinner);
		assertSame(spinner, ShadowDialog.getLatestDialog());
		assertTrue(spinner.isShowing());
	}

	@Test
	public void oneButtonPopupSendsZero() throws Exception
	{
		AlertDialog popup = showPopup(null);
		// The popup is not cancelable, but the back key test shows that Back still answers it.
		assertFalse(shadowOf(popup).isCancelable());
		assertEquals("Title", shadowOf(popup).getTitle());
		assertEquals("Message", shadowOf(popup).getMessage());
		// The first and only button reports index 0.
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Game.OnPopup: 0", lastMessage());
	}

	@Test
	public void twoButtonPopupSendsZeroAndOne() throws Exception
	{
		AlertDialog popup = showPopup("No");
		assertFalse(shadowOf(popup).isCancelable());
		assertEquals("Yes", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Game.OnPopup: 0", lastMessage());
		// A fresh popup is shown before the negative-button check, which reports index 1.
		popup = showPopup("No");
		popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("Game.OnPopup: 1", lastMessage());
	}

	@Test
	public void backKeySendsResultAndDismissesEachPopupKind() throws Exception
	{
		AlertDialog popup = showPopup(null);
		// Back sends the index of the last button: 0 for one button, 1 for two. It also dismisses
		// the popup.
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Game.OnPopup: 0", lastMessage());
		assertFalse(popup.isShowing());
		popup = showPopup("No");
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Game.OnPopup: 1", lastMessage());
		assertFalse(popup.isShowing());
	}

	private static AlertDialog showPopup(String buttonTwo) throws Exception
	{
		// The five-argument overload builds one button and the six-argument overload builds two.
		if (buttonTwo == null)
			onUnityThread(() -> PopupManager.ShowNativePopup("Game", "OnPopup", "Title", "Message", "Yes"));
		else
			onUnityThread(() -> PopupManager.ShowNativePopup("Game", "OnPopup", "Title", "Message", "Yes", buttonTwo));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void permissionsCheckRequestsAndAnswers() throws Exception
	{
		// A one-element array lets the lambda, running on the other thread, hand the fragment
		// back. The join in onUnityThread makes that write visible here.
		PermissionsCheck[] made = new PermissionsCheck[1];
		onUnityThread(() -> made[0] = PermissionsCheck.newInstance("Game", "OnPermission", Manifest.permission.CAMERA));
		PermissionsCheck check = made[0];
		// isAdded shows that newInstance attached the fragment to the activity.
		assertTrue(check.isAdded());
		// The permission request shows up as a started activity for result with code 1, naming
		// only CAMERA.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
		// receiveResult sends the granted answer back through the fragment, which sends "true".
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		assertEquals("Game.OnPermission: true", lastMessage());

		// A denied result sends "false". Empty arrays also send "false".
		check.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Game.OnPermission: false", lastMessage());
		check.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals("Game.OnPermission: false", lastMessage());
		// A granted result with request code 2 still sends "false", so only code 1 can report a
		// grant.
		check.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("Game.OnPermission: false", lastMessage());
	}
}
