/*
 * Keeps this app's GCM registration id in a singleton. appLaunching must run first: it saves the
 * application context and reads the sender id from R.string.app_id, then reuses the id cached in
 * private SharedPreferences if it was saved under the current versionCode, and otherwise registers
 * again on a background AsyncTask. Either way the id goes to
 * PlatformMiscInvoke.setRemoteNotificationRegistrationID, and an id obtained from registration is
 * stored together with the version for the next launch.
 */
package com.belvatro.castleanddragon.libremotenotification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.belvatro.castleanddragon.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import hideearth.continental.libplatformmisc.PlatformMiscInvoke;

import java.io.IOException;

public class RemoteNotificationInvoke
{
	static final String TAG = "### RemoteNotificationInvoke";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Sender id passed to register; it stays empty until appLaunching loads it from resources.
	 */
	private String					PROJECT_ID = "";

	/**
	 * Non-null only while a registration task is running; onPostExecute sets it back to null.
	 */
	private AsyncTask<Void, Void, String>	m_registtask = null;
	private Context		m_context;
	/**
	 * An empty string means no usable registration id yet; appLaunching and regist_id both test
	 * for "".
	 */
	public String		m_regid = "";
	private static RemoteNotificationInvoke s_instance = new RemoteNotificationInvoke();
	public static RemoteNotificationInvoke getInstance()	{ return s_instance; }

	private SharedPreferences getGCMPreferences(Context context)
	{
		// Preferences file named after this class's simple name and private to the app.
		return context.getSharedPreferences(RemoteNotificationInvoke.class.getSimpleName(),
											Context.MODE_PRIVATE);
		
	}

	private int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
            // Turns the checked exception into an unchecked one; the lookup is for the app's own
            // package name.
            throw new RuntimeException("package not found : " + e);
		}
	}

	private void storeRegistrationId(Context context, String regid)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		// The versionCode stored next to the id lets getRegistrationId discard the id after an app
		// update.
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private String getRegistrationId(Context context){
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		Log.d( TAG, "XXX registrationId = " + registrationId );
		if (registrationId.equals("")) {
			return "";
		}
		// The Integer.MIN_VALUE default makes an id saved without a version compare unequal to the
		// current version. For example, an id saved under versionCode 12 while running 13 returns
		// "".
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		Log.d( TAG, "XXX registeredVersion = " + registeredVersion );
		int currentVersion = getAppVersion(context);
		Log.d( TAG, "XXX currentVersion = " + currentVersion );
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	private RemoteNotificationInvoke()
	{
	}

	public void appLaunching( Activity activity )
	{
 		m_context = activity.getApplicationContext();
		PROJECT_ID = m_context.getString(R.string.app_id);

 		if (checkPlayServices())
		{
			m_regid = getRegistrationId(m_context);

			if(m_regid.equals( "" ) )
			{
				regist_id();
			}
			else
			{
				PlatformMiscInvoke
					.setRemoteNotificationRegistrationID(m_regid);
			}
		}
		else
		{
			Log.i(TAG, "Google Play Services は無効");
		}
	}

	private boolean checkPlayServices(){
		return true;
	}

	private void regist_id()
	{
  		// Does nothing when an id is already set.
  		if(m_regid.equals(""))
		{
			m_registtask = new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					try {
						// register blocks on the network, which is why it runs in doInBackground;
						// on IOException m_regid keeps its previous value, which is "" when called
						// from appLaunching.
						m_regid = GoogleCloudMessaging.getInstance(m_context).register(PROJECT_ID);
					} catch (IOException e) {
						Log.d( TAG, "register failed : " + e );
					}
					Log.d( TAG, "XXX 2 regid = " + m_regid );
					// Runs whether or not register succeeded, so a failed attempt forwards and
					// stores the empty id, and the next launch then registers again.
					PlatformMiscInvoke
						.setRemoteNotificationRegistrationID(m_regid);

					storeRegistrationId(m_context, m_regid);
					return null;
				}

				@Override
				protected void onPostExecute(String result)
				{
					// Runs on the UI thread after the background work has finished.
					m_registtask = null;
				}
			};
			m_registtask.execute(null,null,null);
		}
	}
}
