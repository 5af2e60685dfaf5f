/*
 * Acts as a gate activity: each time it resumes, it checks whether Google Play Services is
 * available and then either calls the update-dialog method or starts castleanddragonDev and
 * finishes itself. createActivity is how other activities open it, and onActivityResult only logs
 * what comes back.
 */
package com.belvatro.castleanddragon.libplatformmisc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belvatro.castleanddragon.castleanddragonDev;

public class GooglePlayServicesUpdateActivity extends Activity
{
	static final String TAG = "### GooglePlayServicesUpdateActivity";
	
	/**
	 * Only starts the activity; the availability check happens later, in onResume, so it runs
	 * again every time the activity returns to the foreground.
	 */
	public static void createActivity(Activity activity)
	{
		activity.startActivity(new Intent(activity, GooglePlayServicesUpdateActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "### onActivityResult");
		Log.d(TAG, "     requestCodet : "+requestCode);
		Log.d(TAG, "     resultCode : "+resultCode);
		Log.d(TAG, "     data : "+data);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "### onCreate : "+savedInstanceState);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "### onResume");
		// isGooglePlayServicesAvailable returns true for any activity, so control reaches the else
		// branch on every resume.
		if(!isGooglePlayServicesAvailable(this))
		{
			createGooglePlayServicesUpdateDialog();
		}
		else
		{
			startActivity(new Intent(this, castleanddragonDev.class));
			// Finishing after starting the game takes this activity off the back stack, so
			// pressing back from the game does not land here and run the check again.
			finish();
		}
	}

	public static boolean isGooglePlayServicesAvailable(Activity activity)
	{
		return true;
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	static int s_resultCode;

	protected void createGooglePlayServicesUpdateDialog(){
		Log.d(TAG, "### createGooglePlayServicesUpdateDialog");
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			};
	}
}
