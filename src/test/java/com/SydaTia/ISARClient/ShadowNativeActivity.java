// Host part, not project code: Robolectric has no NativeActivity, whose onCreate needs dalvik's class
// loader. This does what it does up to loading: loads the library that android.app.lib_name names.
package com.SydaTia.ISARClient;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) throws PackageManager.NameNotFoundException
	{
		ActivityInfo info = realActivity.getPackageManager().getActivityInfo(realActivity.getIntent().getComponent(), PackageManager.GET_META_DATA);
		System.loadLibrary(info.metaData == null ? "main" : info.metaData.getString(NativeActivity.META_DATA_LIB_NAME, "main"));
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
