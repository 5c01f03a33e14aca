package com.SydaTia.ISARClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest
{
	private UnityActivity unity;

	@Before
	public void setUp()
	{
		ShadowEnvironment.addExternalDir("sdcard");
		UnityActivity.PlayerActivity_Has_Started = false;
		unity = Robolectric.setupActivity(UnityActivity.class);
	}

	/** Starts the player from the intent that UnityActivity sends, as the Unity scene would. */
	private ActivityController<PlayerActivity> startPlayer(String jsonIceServerList)
	{
		unity.StartNativeActivity("127.0.0.1", "9999", "GL_SRGB8_ALPHA8", "10", "true", "1920x1080", "50000", "IsarCodecType_AUTO", jsonIceServerList);
		return Robolectric.buildActivity(PlayerActivity.class, shadowOf(unity).getNextStartedActivityForResult().intent).setup();
	}

	@Test
	public void vibrationLastsTheGivenMicrosecondsAndStops()
	{
		PlayerActivity player = startPlayer(null).get();
		ShadowVibrator vibrator = shadowOf(player.getApplicationContext().getSystemService(Vibrator.class));

		player.ApplySimpleVibration(250000, 0.5f);
		assertEquals(250, vibrator.getMilliseconds());
		assertTrue(vibrator.isVibrating());
		player.StopVibration();
		assertFalse(vibrator.isVibrating());
	}
}
