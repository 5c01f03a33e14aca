/*
 * Runs one whole session under Robolectric, printing to the console what the player would hand its
 * native client. UnityActivity is set up first, and its StartNativeActivity call records an
 * intent. PlayerActivity is built from that intent, vibrates once and finishes with an error
 * message. Its result code and result intent then go back to UnityActivity, closing the same loop
 * the launcher and the player run.
 */
package com.SydaTia.ISARClient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: one session as the launcher, the Unity scene and the native client would run it.
 * mvn -B test -Dtest=ExampleSession [-Disar.ip=...] [-Disar.port=...] [-Disar.ice=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession
{
	@Test
	public void session()
	{
		// Sends android Log output to standard out, so the log lines of both activities show next
		// to the printed settings.
		ShadowLog.stream = System.out;
		// Gives the emulated environment an external storage directory before either activity is
		// created.
		ShadowEnvironment.addExternalDir("sdcard");
		UnityActivity unity = Robolectric.setupActivity(UnityActivity.class);
		// The isar.ip, isar.port and isar.ice system properties override the loopback address,
		// port 9999 and the single STUN entry.
		unity.StartNativeActivity(System.getProperty("isar.ip", "127.0.0.1"), System.getProperty("isar.port", "9999"), "GL_SRGB8_ALPHA8", "10", "false", "1920x1080", "50000", "IsarCodecType_AUTO",
			System.getProperty("isar.ice", "{\"IceServers\":[{\"Url\":\"stun:127.0.0.1:3478\",\"Username\":\"user\",\"Credential\":\"secret\"}]}"));
		// Takes the intent that StartNativeActivity passed to startActivityForResult, so the
		// player starts from exactly those extras.
		Intent sent = shadowOf(unity).getNextStartedActivityForResult().intent;
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, sent).setup().get();
		System.out.println("native client reads " + player.getServerIP() + ":" + player.getServerPort() + " " + player.getISARColorSpace() + " timeout " + player.getDefaultConnectionTimeout()
			+ " " + player.getCodecPreference() + " bandwidth " + player.getBandwidth() + " recording " + player.isRecordingGranted() + " latency logging " + player.isLatencyLoggingEnabled()
			+ " ICE servers " + player.getIceServerList().size() + " package " + player.getPackageName());
		// 250000 microseconds, which PlayerActivityTest shows becomes 250 ms on the vibrator.
		player.ApplySimpleVibration(250000, 0.5f);
		player.finishPlayerActivity("Connection to " + player.getServerIP() + ":" + player.getServerPort() + " failed");
		// Delivers the player's result to UnityActivity as its activity-result callback would
		// receive it.
		shadowOf(unity).receiveResult(sent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
	}
}
