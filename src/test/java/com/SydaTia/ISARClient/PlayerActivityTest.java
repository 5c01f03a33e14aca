/*
 * Tests PlayerActivity as it runs when started from the intent that
 * UnityActivity.StartNativeActivity builds. setUp resets the static PlayerActivity_Has_Started
 * flag, because static fields outlive a single test, and then launches a fresh UnityActivity.
 * startPlayer sends the intent, keeps it in sent and builds the player from it, so each test
 * starts from the same settings except the ICE JSON. The tests cover the getters the native client
 * reads, ICE list parsing, replacement by a new intent, vibration, the result codes handed back to
 * UnityActivity, and exception logging.
 */
package com.SydaTia.ISARClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest
{
	/**
	 * One complete ICE entry with Url, Username and Credential, reused to build lists, including
	 * one that places it after a broken entry.
	 */
	private static final String ICE_SERVER = "{\"Url\":\"stun:127.0.0.1:3478\",\"Username\":\"user\",\"Credential\":\"secret\"}";

	private UnityActivity unity;
	/**
	 * The intent from the last startPlayer call, fed back to UnityActivity through receiveResult.
	 */
	private Intent sent;

	@Before
	public void setUp()
	{
		ShadowEnvironment.addExternalDir("sdcard");
		// Reset on each run, since UnityActivity skips its permission handling while this flag is
		// true.
		UnityActivity.PlayerActivity_Has_Started = false;
		unity = Robolectric.setupActivity(UnityActivity.class);
	}

	/** Starts the player from the intent that UnityActivity sends, as the Unity scene would. */
	private ActivityController<PlayerActivity> startPlayer(String jsonIceServerList)
	{
		unity.StartNativeActivity("127.0.0.1", "9999", "GL_SRGB8_ALPHA8", "10", "true", "1920x1080", "50000", "IsarCodecType_AUTO", jsonIceServerList);
		// Each call pops the next recorded intent, so a second startPlayer call in one test gets
		// its own intent.
		sent = shadowOf(unity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PlayerActivity.class, sent).setup();
	}

	@Test
	public void playerGivesNativeClientTheSettingsItWasStartedWith()
	{
		PlayerActivity player = startPlayer("{\"IceServers\":[" + ICE_SERVER + ",{\"Url\":\"turn:127.0.0.1\",\"Username\":\"u2\",\"Credential\":\"c2\"}]}").get();

		assertEquals("127.0.0.1", player.getServerIP());
		assertEquals("9999", player.getServerPort());
		assertEquals("GL_SRGB8_ALPHA8", player.getISARColorSpace());
		assertEquals("10", player.getDefaultConnectionTimeout());
		assertEquals("IsarCodecType_AUTO", player.getCodecPreference());
		assertEquals("50000", player.getBandwidth());
		// Comes back "false" even though "true" was passed as the fifth argument; this test grants
		// no RECORD_AUDIO permission.
		assertEquals("false", player.isRecordingGranted());
		assertEquals("true", player.isLatencyLoggingEnabled());
		assertEquals("com.zalderio.hub.client", player.getPackageName());
		List<PlayerActivity.IceServer> servers = player.getIceServerList();
		assertEquals(2, servers.size());
		assertEquals("stun:127.0.0.1:3478", servers.get(0).url);
		assertEquals("user", servers.get(0).username);
		assertEquals("secret", servers.get(0).credential);
		assertEquals("turn:127.0.0.1", servers.get(1).url);
	}

	@Test
	public void iceListKeepsEntriesBeforeBrokenOneAndIsNullWithoutExtra()
	{
		// The second entry has no Credential, so parsing stops there. Of three entries, only the
		// first is kept, and the valid third one is dropped too.
		PlayerActivity player = startPlayer("{\"IceServers\":[" + ICE_SERVER + ",{\"Url\":\"turn:127.0.0.1\",\"Username\":\"u2\"}," + ICE_SERVER + "]}").get();
		assertEquals(1, player.getIceServerList().size());

		// With no ICE extra, the list is null rather than empty.
		assertNull(startPlayer(null).get().getIceServerList());
	}

	@Test
	public void newIntentReplacesSettingsButKeepsIceList()
	{
		ActivityController<PlayerActivity> controller = startPlayer("{\"IceServers\":[" + ICE_SERVER + "]}");
		List<PlayerActivity.IceServer> servers = controller.get().getIceServerList();

		// The new intent carries only an IP, a bandwidth and an empty ICE list. The first two
		// replace the old values, while the list object from the first start stays in place.
		controller.newIntent(new Intent().putExtra(PlayerActivity.IP, "127.0.0.2").putExtra(PlayerActivity.BandwidthString, "20000").putExtra(PlayerActivity.JsonIceServerListString, "{\"IceServers\":[]}"));
		assertEquals("127.0.0.2", controller.get().getServerIP());
		assertEquals("20000", controller.get().getBandwidth());
		assertSame(servers, controller.get().getIceServerList());
	}

	@Test
	public void vibrationLastsTheGivenMicrosecondsAndStops()
	{
		PlayerActivity player = startPlayer(null).get();
		ShadowVibrator vibrator = shadowOf(player.getApplicationContext().getSystemService(Vibrator.class));

		player.ApplySimpleVibration(250000, 0.5f);
		// The vibrator records 250000 µs / 1000 = 250 ms.
		assertEquals(250, vibrator.getMilliseconds());
		assertTrue(vibrator.isVibrating());
		player.StopVibration();
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void errorMessageReachesUnityWhichKeepsRunning()
	{
		ActivityController<PlayerActivity> controller = startPlayer(null);
		PlayerActivity player = controller.get();
		// An empty message does not finish the player.
		player.finishPlayerActivity("");
		assertFalse(player.isFinishing());

		player.finishPlayerActivity("Connection failed");
		// The player is paused and stopped as it would be on leaving the screen, and the error
		// result is read after that.
		controller.pause().stop();
		assertTrue(player.isFinishing());
		// Result code 2 marks an error and carries its text in the MESSAGE extra.
		assertEquals(2, shadowOf(player).getResultCode());
		assertEquals("Connection failed", shadowOf(player).getResultIntent().getStringExtra("MESSAGE"));
		shadowOf(unity).receiveResult(sent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		// UnityPlayer.UnitySendMessage logs under the tag "Unity" as object.method(message), so
		// this log line shows UnityActivity forwarded the error to
		// StreamClientManager.NativeMessageReceived.
		assertEquals("StreamClientManager.NativeMessageReceived(Connection failed)", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertFalse(unity.isFinishing());
	}

	@Test
	public void stopWithoutErrorFinishesBothAndDestroyResetsFlags()
	{
		ActivityController<PlayerActivity> controller = startPlayer(null);
		// Stopping without any error message gives result code 3.
		controller.pause().stop();
		assertEquals(3, shadowOf(controller.get()).getResultCode());
		// Code 3 with no data intent makes UnityActivity finish as well, unlike the error code 2.
		shadowOf(unity).receiveResult(sent, 3, null);
		assertTrue(controller.get().isFinishing());
		assertTrue(unity.isFinishing());

		// Destroying the player clears PlayerActivity_Has_Started and sets
		// PlayerActivity_Has_Destroyed.
		controller.destroy();
		assertFalse(UnityActivity.PlayerActivity_Has_Started);
		assertTrue(UnityActivity.PlayerActivity_Has_Destroyed);
	}

	@Test
	public void exceptionReportIsLogged()
	{
		startPlayer(null).get().sendExceptionMessageToSentry("crash");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PlayerActivity.TAG);
		// Checks the last entry under PlayerActivity.TAG, since the player may log other lines
		// under the same tag earlier in its run.
		assertEquals("sendExceptionMessageToSentry in java", logs.get(logs.size() - 1).msg);
	}
}
