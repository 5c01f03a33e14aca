/*
 * Hosts the native streaming client: a NativeActivity that loads the isar-client library, takes
 * its connection settings from the launching Intent's string extras and hands them to native code
 * through plain getters. onCreate copies the extras into fields and parses the optional JSON list
 * of ICE servers before calling super.onCreate, which starts the native side. onNewIntent
 * refreshes the same fields except the ICE list. Native code ends a failed session through
 * finishPlayerActivity, which sets ConnectionError so onStop leaves the Unity activity running;
 * otherwise onStop finishes both activities. The vibration methods drive the Vibrator fetched in
 * onCreate.
 */
package com.SydaTia.ISARClient;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends NativeActivity
{

    public static final String TAG = "IsarClient";

    /**
     * These defaults are replaced in onCreate by the Intent extras; getStringExtra returns null
     * for a missing key, so a field can become null rather than keep its default.
     */
    private String ISARServerIP = "192.168.1.1";
    private String ISARServerPort = "9999";
    private String ISARColorSpace = "GL_SRGB8_ALPHA8";
    private String DefaultConnectionTimeout = "10";
    private String ISARCodecPreference = "IsarCodecType_AUTO";
    private String ISARBandwidth = "50000";
    private String IsRecordingGranted = "false";
    private String JsonIceServerList = "";
    private String ConnectionErrorMessage = "";
    private boolean ConnectionError = false;

    private List<IceServer> IceServerList;

    /**
     * Keys for the Intent extras, written by UnityActivity.StartNativeActivity and read back in
     * onCreate and onNewIntent.
     */
    public static String IP = "ISAR SERVER IP";
    public static String PORT = "ISAR SERVER PORT";
    public static String ColorSpaceString = "ISAR Color Space";
    public static String ConnectionTimeoutString = "Connection Timeout";
    public static String CodecPreferenceString = "CodecPreference";
    public static String BandwidthString = "Bandwidth";
    public static String RecordingGrantedString = "RecordingGranted";
    public static String IsLatencyLoggingEnabledString = "IsLatencyLoggingEnabled";
    public static String JsonIceServerListString = "JsonIceServerList";

    /**
     * Static rather than per instance: UnityActivity.onRequestPermissionsResult writes it
     * directly, and the next onCreate or onNewIntent overwrites it from the Intent extra.
     */
    public static String IsLatencyLoggingEnabled = "false";

    private Vibrator vibrator;

    static
    {
	// Runs once when the class is initialized, so the library is loaded before any instance
	// reaches native code.
	System.loadLibrary("isar-client");
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
	Log.v(TAG, "Player Activity OnCreate");
	final Intent intent = getIntent();
	ISARServerIP = intent.getStringExtra(IP);
	ISARServerPort = intent.getStringExtra(PORT);
	ISARColorSpace = intent.getStringExtra(ColorSpaceString);
	DefaultConnectionTimeout = intent.getStringExtra(ConnectionTimeoutString);
	IsRecordingGranted = intent.getStringExtra(RecordingGrantedString);
	IsLatencyLoggingEnabled = intent.getStringExtra(IsLatencyLoggingEnabledString);
	ISARBandwidth = intent.getStringExtra(BandwidthString);
	ISARCodecPreference = intent.getStringExtra(CodecPreferenceString);
	JsonIceServerList = intent.getStringExtra(JsonIceServerListString);
	Log.v(TAG, "ISARServerIP: "+ISARServerIP);
	Log.v(TAG, "ISARServerPort: "+ISARServerPort);
	Log.v(TAG, "ISARColorSpace: "+ISARColorSpace);
	Log.v(TAG, "DefaultConnectionTimeout: "+DefaultConnectionTimeout);
	Log.v(TAG, "IsRecordingGranted: "+IsRecordingGranted);
	Log.v(TAG, "ISARBandwidth is: "+ ISARBandwidth);
	Log.v(TAG, "ISARCodecPreference is: "+ ISARCodecPreference);
	// The ICE list stays null when no JSON extra was given. If parsing fails partway, the list
	// keeps the servers added before the failing entry, because it is created before parsing
	// starts.
	if(JsonIceServerList != null){
				try{
				IceServerList = new ArrayList<>();
				final JSONObject jsonRoot = new JSONObject(JsonIceServerList);
				// Expected shape: an object with an IceServers array whose entries each hold Url,
				// Username and Credential strings; getString throws on a missing key, which ends
				// the loop.
				final JSONArray jsonArray = jsonRoot.getJSONArray("IceServers");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					final JSONObject iceServer = jsonArray.getJSONObject(i);
					final String url = iceServer.getString("Url");
					final String username = iceServer.getString("Username");
					final String credential = iceServer.getString("Credential");
					IceServerList.add(new IceServer(url, username, credential));
				}
				} catch (Exception e){
				e.printStackTrace();
			}
	}
	vibrator = getApplicationContext().getSystemService(Vibrator.class);

	// Called last so the fields above are filled before the native side starts and reads them
	// through the getters.
	super.onCreate(savedInstanceState);
    }

    /**
     * Refreshes the same settings as onCreate, but JsonIceServerList and IceServerList keep their
     * earlier values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	ISARServerIP = intent.getStringExtra(IP);
	ISARServerPort = intent.getStringExtra(PORT);
	ISARColorSpace = intent.getStringExtra(ColorSpaceString);
	DefaultConnectionTimeout = intent.getStringExtra(ConnectionTimeoutString);
	IsRecordingGranted = intent.getStringExtra(RecordingGrantedString);
	IsLatencyLoggingEnabled = intent.getStringExtra(IsLatencyLoggingEnabledString);
	ISARBandwidth = intent.getStringExtra(BandwidthString);
	ISARCodecPreference = intent.getStringExtra(CodecPreferenceString);
	Log.v(TAG, "ISARServerIP: "+ISARServerIP);
	Log.v(TAG, "ISARServerPort: "+ISARServerPort);
	Log.v(TAG, "ISARColorSpace: "+ISARColorSpace);
	Log.v(TAG, "DefaultConnectionTimeout: "+DefaultConnectionTimeout);
	Log.v(TAG, "IsRecordingGranted: "+IsRecordingGranted);
	Log.v(TAG, "ISARBandwidth is: "+ ISARBandwidth);
	Log.v(TAG, "ISARCodecPreference is: "+ ISARCodecPreference);
    }

    @Override protected void onStart()
    {
        super.onStart();
	Log.v(TAG, "Player Activity onStart");
    }

    @Override protected void onResume()
    {
	super.onResume();
	Log.v(TAG, "Player Activity onResume");
	}

    @Override protected void onPause()
    {
	Log.v(TAG, "Player Activity onPause");
	super.onPause();
    }

    @Override protected void onStop()
    {
	Log.v(TAG, "Player Activity onStop");

	super.onStop();
	
	// ConnectionError is set only in finishPlayerActivity; in that case UnityActivity must stay
	// alive to receive the error in onActivityResult.
	if (!ConnectionError)
	    {
		// Without a connection error, stopping the player also closes the Unity activity
		setResult(UnityActivity.explicitExitCode);
		finish();
		UnityActivity.unityActivityStaticInstance.finish();
	    }
    }

		@Override protected void onDestroy()
{
		Log.v(TAG, "Player Activity onDestroy");
	// These static flags tell UnityActivity whether a session is live; while
	// PlayerActivity_Has_Started is true, it skips permission handling.
	UnityActivity.PlayerActivity_Has_Destroyed = true;
	UnityActivity.PlayerActivity_Has_Started = false;
		Log.v(TAG, "Player Activity super.onDestroy()");
		super.onDestroy();
}

    public void ApplySimpleVibration(long durationInMicroSeconds, float intensity)
    {
	Log.v(TAG, "ApplySimpleVibration called");
	// Converts microseconds to the milliseconds createWaveform expects, and scales intensity from
	// 0 to 1 onto the 0 to 255 amplitude range. Example: 250000 and 0.5 give one 250 ms step at
	// amplitude 127; the repeat index -1 plays it once.
	long [] values = {(long)(durationInMicroSeconds*0.001)};
	int [] amplitude = {(int)(intensity*VibrationEffect.MAX_AMPLITUDE)};
	VibrationEffect vibrationEffect = VibrationEffect.createWaveform(values, amplitude, -1);
	vibrator.vibrate(vibrationEffect);
    }

    public void StopVibration()
    {
	Log.v(TAG, "StopVibration called");
	vibrator.cancel();
    }

    //need to expose this function for native code in java via jni
    public String getServerIP()
    {
	return ISARServerIP;
    }

    //need to expose this function for native code in java via jni
    public String getServerPort()
    {
	return ISARServerPort;
    }

    //need to expose this function for native code in java via jni
    public String getISARColorSpace()
    {
	return ISARColorSpace;
    }

    /**
     * Reports the package name UnityActivity.onCreate stored, so that static must be set before
     * this activity runs.
     */
    @Override public String getPackageName()
    {
	return UnityActivity.PACKAGE_NAME;
    }

    //need to expose this function for native code in java via jni
    public String getDefaultConnectionTimeout()
    {
	return DefaultConnectionTimeout;
    }

	//need to expose this function for native code in java via jni
	public String getCodecPreference()
	{
		return ISARCodecPreference;
	}

	//need to expose this function for native code in java via jni
	public String getBandwidth()
	{
		return ISARBandwidth;
	}

    //need to expose this function for native code in java via jni
    public String isRecordingGranted()
    {
	return IsRecordingGranted;
    }

    //need to expose this function for native code in java via jni
    public String isLatencyLoggingEnabled()
	    {
		return IsLatencyLoggingEnabled;
	    }

	//need to expose this function for native code in java via jni
	public List<IceServer> getIceServerList()
	{
		return IceServerList;
	}

	/**
	 * An empty message does nothing: the activity keeps running and ConnectionError stays false.
	 * ConnectionError is set before finish() so that the onStop which follows does not also finish
	 * UnityActivity.
	 */
	public void finishPlayerActivity(String errorMessage)
	{
	if (!errorMessage.isEmpty())
	{
	Log.v(TAG, "sendErrorMessageToUnityActivity ---> "+errorMessage);
	ConnectionError = true;
	ConnectionErrorMessage = errorMessage;
	Intent intent = new Intent();
	intent.putExtra("MESSAGE", errorMessage); //< read back in UnityActivity.onActivityResult
	setResult(2, intent); //2 indicates the NativeActivity was finished because of an error
	finish();
	}
	}

	public void sendExceptionMessageToSentry(final String exceptionMessage)
	{
	// Only logs; the message is not passed on.
	Log.v(TAG, "sendExceptionMessageToSentry in java");
	}

	/**
	 * Holder for one ICE server entry parsed in onCreate and returned to native code through
	 * getIceServerList.
	 */
	public static class IceServer
	{
	 String url;
	 String username;
	 String credential;

	 public IceServer(String url, String username, String credential)
	 {
		 this.url = url;
		 this.username = username;
		 this.credential = credential;
	 }
	}
}
