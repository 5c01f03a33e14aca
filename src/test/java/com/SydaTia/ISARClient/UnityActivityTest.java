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
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest
{
	@Before
	public void setUp()
	{
		ShadowEnvironment.addExternalDir("sdcard");
		UnityActivity.PlayerActivity_Has_Started = false;
	}

	@Test
	public void launchKeepsInstanceAndAsksForMissingPermissions()
	{
		UnityActivity activity = Robolectric.setupActivity(UnityActivity.class);

		assertSame(activity, UnityActivity.unityActivityStaticInstance);
		assertEquals("com.zalderio.hub.client", UnityActivity.PACKAGE_NAME);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, "com.magicleap.permission.EYE_TRACKING"}, request.requestedPermissions);
		assertEquals(0, request.requestCode);
	}

	@Test
	public void launchOpensAllFilesAccessSettingsOnlyWithoutAccess()
	{
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, "com.magicleap.permission.EYE_TRACKING");
		ShadowAppOpsManager appOps = shadowOf(application.getSystemService(AppOpsManager.class));
		appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, application.getApplicationInfo().uid, application.getPackageName(), AppOpsManager.MODE_DEFAULT);
		UnityActivity activity = Robolectric.setupActivity(UnityActivity.class);
		assertFalse(activity.hasWriteToDiskPermission());
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.zalderio.hub.client"), settings.intent.getData());
		assertEquals(UnityActivity.callSettingsRequestCode, settings.requestCode);

		appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, application.getApplicationInfo().uid, application.getPackageName(), AppOpsManager.MODE_ALLOWED);
		UnityActivity withAccess = Robolectric.setupActivity(UnityActivity.class);
		assertTrue(withAccess.hasWriteToDiskPermission());
		assertNull(shadowOf(withAccess).getNextStartedActivityForResult());
	}
}
