// Stand-in for the Unity engine's UnityPlayerActivity, which is not to be had here: a plain
// Activity that runs no Unity scene.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
