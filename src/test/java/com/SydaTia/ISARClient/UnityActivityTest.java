/*
 * Tests what UnityActivity does at launch and when a player starts. At launch it stores itself and
 * the package name in static fields and requests any missing general permissions with request code
 * 0. If the all-files-access app op is not allowed, it also opens the matching settings screen.
 * All of this is skipped while PlayerActivity_Has_Started is true. The helpers set permission
 * grants and app-op modes on the shadows before the activity is set up, because these checks run
 * during setup. Other tests cover how a permission answer sets
 * PlayerActivity.IsLatencyLoggingEnabled and what StartNativeActivity puts in the player intent.
 */
package com.SydaTia.ISARClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest
{
	/**
	 * The application whose shadow holds the granted permissions and app-op modes that
	 * UnityActivity checks.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		ShadowEnvironment.addExternalDir("sdcard");
		// Cleared before each test, since a true value from an earlier test would suppress every
		// permission request.
		UnityActivity.PlayerActivity_Has_Started = false;
	}

	private void setAllFilesAccess(int mode)
	{
		// Sets the MANAGE_EXTERNAL_STORAGE app-op mode for this app's uid and package.
		// MODE_ALLOWED counts as write access and MODE_DEFAULT as none, as
		// launchOpensAllFilesAccessSettingsOnlyWithoutAccess shows.
		shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, application.getApplicationInfo().uid, application.getPackageName(), mode);
	}

	private void grantGeneralPermissions()
	{
		// Grants the two permissions that launch otherwise requests: audio recording and the
		// eye-tracking permission string.
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, "com.magicleap.permission.EYE_TRACKING");
	}

	@Test
	public void launchKeepsInstanceAndAsksForMissingPermissions()
	{
		UnityActivity activity = Robolectric.setupActivity(UnityActivity.class);

		// Launch stores the instance in a static field, where callers without a reference can
		// reach it.
		assertSame(activity, UnityActivity.unityActivityStaticInstance);
		assertEquals("com.zalderio.hub.client", UnityActivity.PACKAGE_NAME);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, "com.magicleap.permission.EYE_TRACKING"}, request.requestedPermissions);
		// Both missing permissions go in one request with code 0, the code
		// onRequestPermissionsResult is called with below.
		assertEquals(0, request.requestCode);
	}

	@Test
	public void launchAsksNothingWhenGrantedOrWhilePlayerRuns()
	{
		// While a player is marked as running, launch requests nothing even though no permission
		// is granted.
		UnityActivity.PlayerActivity_Has_Started = true;
		assertNull(shadowOf(Robolectric.setupActivity(UnityActivity.class)).getLastRequestedPermission());

		UnityActivity.PlayerActivity_Has_Started = false;
		grantGeneralPermissions();
		// With both permissions granted and no player running, there is nothing to request either.
		assertNull(shadowOf(Robolectric.setupActivity(UnityActivity.class)).getLastRequestedPermission());
	}

	@Test
	public void launchOpensAllFilesAccessSettingsOnlyWithoutAccess()
	{
		grantGeneralPermissions();
		// MODE_DEFAULT counts as no all-files access, so launch opens the settings screen for this
		// package with callSettingsRequestCode.
		setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
		UnityActivity activity = Robolectric.setupActivity(UnityActivity.class);
		assertFalse(activity.hasWriteToDiskPermission());
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.zalderio.hub.client"), settings.intent.getData());
		assertEquals(UnityActivity.callSettingsRequestCode, settings.requestCode);

		setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
		UnityActivity withAccess = Robolectric.setupActivity(UnityActivity.class);
		assertTrue(withAccess.hasWriteToDiskPermission());
		// With MODE_ALLOWED no settings activity is started at all.
		assertNull(shadowOf(withAccess).getNextStartedActivityForResult());
	}

	@Test
	public void permissionAnswerEnablesLatencyLoggingOnlyForGrantedWriteAccess()
	{
		UnityActivity activity = Robolectric.setupActivity(UnityActivity.class);

		// WRITE_EXTERNAL_STORAGE granted turns latency logging on ("true") even though
		// RECORD_AUDIO is denied. The flag is a string, not a boolean.
		activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals("true", PlayerActivity.IsLatencyLoggingEnabled);
		// An answer that contains no write permission sets the flag back to "false".
		activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("false", PlayerActivity.IsLatencyLoggingEnabled);
	}

	@Test
	public void startNativeActivitySendsBitRateAsBandwidthAndCheckedRecording()
	{
		// Only RECORD_AUDIO is granted, so the "true" recording argument reaches the player
		// unchanged.
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
		UnityActivity activity = Robolectric.setupActivity(UnityActivity.class);
		// The seventh argument, 40000, is the bit rate that the player intent carries under
		// BandwidthString.
		activity.StartNativeActivity("127.0.0.1", "9999", "GL_SRGB8_ALPHA8", "10", "true", "1920x1080", "40000", "IsarCodecType_H264", "{}");

		assertTrue(UnityActivity.PlayerActivity_Has_Started);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Sent with callActivityRequestCode, the code under which UnityActivity later receives the
		// player's result.
		assertEquals(UnityActivity.callActivityRequestCode, started.requestCode);
		assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("40000", started.intent.getStringExtra(PlayerActivity.BandwidthString));
		assertEquals("true", started.intent.getStringExtra(PlayerActivity.RecordingGrantedString));
	}

	@Test
	public void newIntentHandlesPermissionsOnlyWhileNoPlayerRuns()
	{
		setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
		grantGeneralPermissions();
		ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
		// Drains the settings intent from launch, so the checks below see only what newIntent
		// starts.
		shadowOf(controller.get()).getNextStartedActivityForResult();

		UnityActivity.PlayerActivity_Has_Started = true;
		// With the player flag set, a new intent starts no settings screen.
		controller.newIntent(new Intent());
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		UnityActivity.PlayerActivity_Has_Started = false;
		// Once the flag is cleared, a new intent runs the all-files-access check again and opens
		// the settings screen.
		controller.newIntent(new Intent());
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
	}
}
