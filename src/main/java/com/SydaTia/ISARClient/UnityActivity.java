/*
 * Unity-side activity that checks runtime permissions, launches PlayerActivity for a streaming
 * session and relays its outcome back into the Unity scene. onCreate stores the instance in a
 * static so PlayerActivity can finish it, and records the package name that PlayerActivity
 * reports. It then runs permission handling unless a player session is already marked started.
 * StartNativeActivity, called from Unity code, packs the connection settings into Intent extras
 * and starts PlayerActivity for a result with request code 2. onActivityResult forwards an error
 * message to a Unity GameObject through sendErrorMessage, or finishes this activity when
 * PlayerActivity exits with explicitExitCode.
 */
package com.SydaTia.ISARClient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class UnityActivity extends UnityPlayerActivity
{
    public static final String TAG = "IsarClient";

    /**
     * Set in onCreate and used by PlayerActivity.onStop to finish this activity; it is null until
     * onCreate runs.
     */
    public static UnityActivity unityActivityStaticInstance;

    /**
     * Set by StartNativeActivity and cleared by PlayerActivity.onDestroy; while it is true,
     * onCreate and onNewIntent skip permission handling.
     */
    public static Boolean PlayerActivity_Has_Started = false;

    public static Boolean PlayerActivity_Has_Destroyed = false;

    public static Boolean UnityActivity_Has_Paused = false;

    public static String PACKAGE_NAME;

    private String DeviceName;

    /**
     * callActivityRequestCode marks PlayerActivity replies in onActivityResult; explicitExitCode
     * is the result PlayerActivity sets when it closes without an error.
     */
    public static final int callActivityRequestCode = 2;
    public static final int callSettingsRequestCode = 1;
    public static final int explicitExitCode = 3;

    /**
     * Feature switches read by the permission code; each one decides whether its permission is
     * requested and whether it is required.
     */
    public static boolean weWantAudioRecording = true;
    public static boolean weWantLatencyLogging = true;
    public static boolean weWantEyeTracking = true;

    private final int CLIENT_PERMISSIONS_REQUEST_CODE = 0;
    private final int CLIENT_WRITE_ACCESS_REQUEST_CODE = 1;

    private Boolean Has_User_Responded_To_Permissions_Dialog = false;
    private Boolean Should_Display_Settings_Permissions_Dialog = false;
    private Boolean Recording_Granted = false;
    private Boolean Write_Access_Granted = false;
    private Boolean Eye_Tracking_Granted = false;
    private Boolean User_Has_Been_Taken_To_Settings = true;
    /**
     * True above API level 29 (Android 10), where write access is judged by all-files access
     * instead of WRITE_EXTERNAL_STORAGE.
     */
    private Boolean Has_New_SDK_Behavior_For_Write = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;

    @Override protected void onCreate(Bundle savedInstanceState)
        {
	    unityActivityStaticInstance = this;
	    PACKAGE_NAME = getApplicationContext().getPackageName();

	    Log.v(TAG, "Unity Activity OnCreate");
	    super.onCreate(savedInstanceState);
	    // Because the flag is static, a session that is still marked started also suppresses the
	    // permission dialogs when this activity is created again.
	    if(!PlayerActivity_Has_Started)
	        {
		    handlePermissions();
	        }
	}

    @Override protected void onStart()
    {
        super.onStart();
	Log.v(TAG, "Unity Activity onStart");
    }

    @Override protected void onResume()
    {
	Log.v(TAG, "Unity Activity onResume");
	super.onResume();
    }

    @Override protected void onPause()
    {
	Log.v(TAG, "Unity Activity onPause");
	super.onPause();
	UnityActivity_Has_Paused = true;
    }

    @Override protected void onStop()
    {
	Log.v(TAG, "Unity Activity onStop");
	super.onStop();
    }

    @Override protected void onDestroy()
{
	Log.v(TAG, "Unity Activity onDestroy");
	super.onDestroy();
}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	Log.d(TAG, "Permission Callback.");

	switch (requestCode) {
	// grantResults runs parallel to permissions, so the write result is found at that permission's
	// index; if write was not part of the request, latency logging is forced off.
	case CLIENT_PERMISSIONS_REQUEST_CODE: {
	    if (Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) > -1) {
		Write_Access_Granted = grantResults[Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)] == PackageManager.PERMISSION_GRANTED;
		// Example: write granted and weWantLatencyLogging true give "true"; if either is false the
		// result is "false". PlayerActivity later overwrites this static from its own Intent
		// extra.
		PlayerActivity.IsLatencyLoggingEnabled = Write_Access_Granted && weWantLatencyLogging ? "true" : "false";
	    } else {
		Write_Access_Granted = false;
		PlayerActivity.IsLatencyLoggingEnabled = "false";
	    }
	}
	}
    }

    //This receives the message when the ISARClient sends a result back via the setResult function
	//This is used to bubble up error messages for the unity activity
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.v(TAG, "Unity Activity onActivityResult called");

	    // Error replies to StartNativeActivity carry the "MESSAGE" extra set in
	    // PlayerActivity.finishPlayerActivity. That message is forwarded to the Unity side.
	    if (requestCode == callActivityRequestCode && data != null)
	        {
		    Log.v(TAG,"Same request code is returned.");
		    // getStringExtra returns null when the reply has no MESSAGE extra, and that null is
		    // passed on unchanged.
		    String unityMessage = data.getStringExtra("MESSAGE");
		    sendErrorMessage(unityMessage);
	        }
	    else if (resultCode == explicitExitCode)
	    	{
			finish();
		}
	}

    //This is called when the Unity code wants to transition into the StreamClient NativeActivity.

    public void StartNativeActivity(String serverIP, String serverPort, String colorSpace, String connectionTimeoutValue, String isLatencyLoggingEnabled, String windowSizeValue, String bitRateValue, String codecPreference, String jsonIceServerList)
    {
	// The flags are set before the Intent is sent, so an onCreate or onNewIntent that arrives
	// during the switch skips permission handling.
	PlayerActivity_Has_Started = true;
	PlayerActivity_Has_Destroyed = false;
	Log.v(TAG, "Unity Activity StartApp");
		Log.v(TAG, "serverIP : " + serverIP);
		Log.v(TAG, "serverPORT : " + serverPort);
		Log.v(TAG, "colorSpace : " + colorSpace);
		Log.v(TAG, "connectionTimeout : " + connectionTimeoutValue);
		Log.v(TAG, "isLatencyLoggingEnabled : " + isLatencyLoggingEnabled);
		Log.v(TAG, "bandwidth : " + bitRateValue);
		Log.v(TAG, "codecPerference : " + codecPreference);
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra(PlayerActivity.IP, serverIP);
		intent.putExtra(PlayerActivity.PORT, serverPort);
	    intent.putExtra(PlayerActivity.ColorSpaceString, colorSpace);
	    intent.putExtra(PlayerActivity.ConnectionTimeoutString, connectionTimeoutValue);
		// The recording permission is checked at launch time rather than taken from the Unity
		// caller.
		intent.putExtra(PlayerActivity.RecordingGrantedString, hasAudioRecordingPermission() ? "true" : "false");
		intent.putExtra(PlayerActivity.IsLatencyLoggingEnabledString, isLatencyLoggingEnabled);
		intent.putExtra(PlayerActivity.BandwidthString, bitRateValue);
		intent.putExtra(PlayerActivity.CodecPreferenceString, codecPreference);
		intent.putExtra(PlayerActivity.JsonIceServerListString, jsonIceServerList);
		// Request code 2 routes PlayerActivity's reply to the first branch of onActivityResult
		// whenever that reply carries data.
		startActivityForResult(intent, callActivityRequestCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);

	Log.v(TAG, "OnNewIntent");

	if(!PlayerActivity_Has_Started){
	    handlePermissions();
	}
    }

    private void requestRequiredPermissions()
    {
	// The result after this call is handled in onRequestPermissionsResult.
	ArrayList<String> permissions = new ArrayList<String>();

	if (weWantAudioRecording && !hasAudioRecordingPermission()) {
	    permissions.add(Manifest.permission.RECORD_AUDIO);
	}

	if (weWantEyeTracking && !hasEyeTrackingPermission()) {
	    permissions.add("com.magicleap.permission.EYE_TRACKING");
	}

	// When nothing is missing, no system dialog is shown and onRequestPermissionsResult is not
	// called.
	if (!permissions.isEmpty()) {
	ActivityCompat.requestPermissions(this,
		permissions.toArray(new String[0]),
		CLIENT_PERMISSIONS_REQUEST_CODE);
	}
    }

    private boolean hasAudioRecordingPermission()
    {
	return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraAccessPermission()
    {
	if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
	    return true;
	else
	    return false;
    }

    private boolean hasEyeTrackingPermission()
    {
	return ActivityCompat.checkSelfPermission(this, "com.magicleap.permission.EYE_TRACKING") == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasWriteToDiskPermission()
    {
	// On newer API levels only isExternalStorageManager decides the answer; the two
	// checkSelfPermission results are only logged.
	if (Has_New_SDK_Behavior_For_Write)
	    {
		boolean directWriteAccess = Environment.isExternalStorageManager();
		boolean directWriteAccessCheckOld = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean directWriteAccessCheckNew = ActivityCompat.checkSelfPermission(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		Log.v(TAG, "New behavior for writing to the disk. Write Permissions Granted: " + directWriteAccess + " Direct Access Check Old: " + directWriteAccessCheckOld + " New: " + directWriteAccessCheckNew);
		return directWriteAccess;
	    }
	else
	    {
		boolean directWriteAccessCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		Log.v(TAG, "Old behavior for writing to the disk. Write Permissions Granted: " + directWriteAccessCheck);
		return directWriteAccessCheck;
	    }
    }

    private boolean areRequiredGeneralPermissionsGranted()
    {
	boolean allAreGood = true;

	// The assignment sits inside the condition, so Recording_Granted is updated only when
	// weWantAudioRecording is true, because && short-circuits.
	if (weWantAudioRecording && !(Recording_Granted = hasAudioRecordingPermission())) {
	    allAreGood = false; //We need audio recording permission to continue.
	}

	if (weWantEyeTracking) {
	    Eye_Tracking_Granted = hasEyeTrackingPermission();
	    // Example: missing audio already gives false, and granted eye tracking keeps it false. The
	    // method returns true only when every wanted permission is held.
	    allAreGood = allAreGood && Eye_Tracking_Granted;
	}

	return allAreGood;
    }

    private void handleWriteAccessInNewerSDKs()
    {
	// Opens the system all-files-access screen, pointed at this package by the package: Uri, when
	// latency logging needs disk writes and access is missing.
	if (Has_New_SDK_Behavior_For_Write && weWantLatencyLogging) {
	    if (!hasWriteToDiskPermission()) {
		Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
		startActivityForResult(intent, callSettingsRequestCode); //The result of this is delivered to onActivityResult.
		User_Has_Been_Taken_To_Settings = true;
	    }
	}
    }

    private void handleGeneralPermissions()
    {
	boolean allAreGood = areRequiredGeneralPermissionsGranted();

	if (allAreGood) {
		Has_User_Responded_To_Permissions_Dialog = true;
	} else {
	    // This flag limits the request to one attempt per activity instance; after that first
	    // attempt, missing permissions are not requested again.
	    if (!Has_User_Responded_To_Permissions_Dialog) {
		//Permissions still not yet granted. Try bringing permissions dialogue up again.
		requestRequiredPermissions();
		Has_User_Responded_To_Permissions_Dialog = true;
	    }
	}
    }

    private void handlePermissions() {
	// General permissions are handled first, so a single call can raise both the permission dialog
	// and the settings screen.
	handleGeneralPermissions();
	handleWriteAccessInNewerSDKs();
    }

    public static void sendErrorMessage(String errorMessage)
    {
	try
	{
	    // Blocks the calling thread for one second before delivery; if the sleep is interrupted,
	    // the interruption is printed and the message is still sent.
	    Thread.sleep(1000);
	}
	catch (InterruptedException ex)
	{
	    System.err.format("InterruptedException : %s%n", ex);
	}

	String gameObjectName = "StreamClientManager";
	String functionName = "NativeMessageReceived";
	// Delivers the text to the NativeMessageReceived method of the StreamClientManager GameObject
	// in the Unity scene.
	UnityPlayer.UnitySendMessage(gameObjectName, functionName, errorMessage);
	Log.v(TAG, "Unity Activity: sendErrorMessage(" + errorMessage + ")");
    }

}
