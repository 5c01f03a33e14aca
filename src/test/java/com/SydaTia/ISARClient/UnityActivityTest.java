package com.SydaTia.ISARClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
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
}
