/*
 * Turns an incoming launch intent into a game launch and then finishes itself. When the intent
 * carries a data URI, it first broadcasts that URI inside this app's package. It then reopens the
 * URI under the AppSchema4.main scheme. Without a URI it starts castleanddragonDev directly.
 */
package com.belvatro.castleanddragon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class IntentReceiveActivity extends Activity 
{
	static final String TAG = "IntentReceiveActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();	
		Uri receiveUri = intent.getData();
		
		if(receiveUri!=null) {				
			Log.d(TAG, "send uri scheme : "+receiveUri.toString());
			String uriSchemeNotificationName = "pleaseReplaceMe_AppSchema4.NOTIFICATION";
			Intent notificationIntent = new Intent(uriSchemeNotificationName);
			notificationIntent.putExtra("name","urischeme");
			notificationIntent.putExtra("param1",receiveUri.toString());
			// Limits delivery to receivers in this app's own package.
			notificationIntent.setPackage(getPackageName());
			sendBroadcast(notificationIntent);
		}
		
		if( receiveUri != null ){
			Log.d(TAG, "receive uri : " + receiveUri.toString());
			String schemeSpecificMost = receiveUri.toString().substring(receiveUri.getScheme().length());
			Log.d(TAG, "### schemeSpecificMost = " + schemeSpecificMost);
			Uri launchUri = Uri.parse("AppSchema4.main" + schemeSpecificMost);
			Log.d(TAG, "### launchUri = " + launchUri);
			
			try{
				startActivity(new Intent(Intent.ACTION_VIEW, launchUri));
			}catch(Exception e){
				Log.d(TAG, "Exception", e);
			}
		}else{
			Log.d(TAG, "### Direct launch");
			try{
				startActivity(new Intent(getApplicationContext(),castleanddragonDev.class));
			}catch(Exception e){
				Log.d(TAG,"Exception", e);
			}
		}
		finish();
	}
	
	
	/**
	 * Left empty, so the back key does nothing while this activity is shown.
	 */
	@Override
	public void onBackPressed() 
	{
		
	}
}
