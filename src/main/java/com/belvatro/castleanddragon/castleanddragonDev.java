/*
 * Main game activity that hosts the Cocos2d-x GL surface. It forwards lifecycle callbacks and
 * activity results to the MzPolySdk interface, each after the superclass handler. onCreate
 * prepares ShareSDK, hands the activity to SdgMzSdkHelper and then initialises MzPolySdk.
 * onCreateView builds the surface and runs the launch hooks. The constructor stores the instance
 * in a static field, and the static helpers read the network address and package version name
 * through it. Back presses route the exit through SdgMzSdkHelper.
 */
package com.belvatro.castleanddragon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cn.sharesdk.ShareSDKUtils;

import com.meizu.flyme.gamepolysdk.MzPolySdk;
import com.belvatro.MzSdk.SdgMzSdkHelper;
import com.belvatro.castleanddragon.libremotenotification.RemoteNotificationInvoke;

import hideearth.continental.libappdelegate.LibAppDelegateActivity;
import hideearth.continental.libappdelegate.LibAppDelegateInvoke;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class castleanddragonDev extends LibAppDelegateActivity
{
	static final String TAG = "CastleanddragonDev";
    
    /**
     * Set by the constructor and read by the static helpers; those helpers need an instance to
     * exist first, or they dereference null.
     */
    private static Activity MainActivity;
    
    /**
     * Gates the launch hooks in onCreateView, which run only while this is false.
     */
    boolean  isFinishing = false;
    
    public castleanddragonDev()
    {   
        MainActivity = this;
    }
    
    private void initBillingManager() 
    {
    }
       
    @Override
    protected void onDestroy()
    {  
    	Log.d(TAG, "######onDestroy....");
        super.onDestroy();
    	MzPolySdk.getPolySdkInterface().onActivityDestory(this);
    }
    
    @Override
    protected void onRestart() {
    	Log.d(TAG, "######onRestart....");
        super.onRestart();
    	MzPolySdk.getPolySdkInterface().onActivityRestart(this);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        MzPolySdk.getPolySdkInterface().onActivityStart(this);
    }
 

    @Override
    protected void onNewIntent(Intent intent)
    {
    	Log.d(TAG, "######onNewIntent....");
        super.onNewIntent(intent);
    	MzPolySdk.getPolySdkInterface().onActivityNewIntent(intent);
    }
    
    /** Called when the activity is paused. **/
    @Override
    protected void onPause()
	{   	
    	Log.d(TAG, "######onPause....");
        super.onPause();
    	MzPolySdk.getPolySdkInterface().onActivityPause(this);
        
        hideBottomUIMenu();
    }
    
    /** Called when the activity resume. **/
    @Override
    protected void onResume()
	{
    	Log.d(TAG, "######onResume....");
        super.onResume();
    	MzPolySdk.getPolySdkInterface().onActivityResume(this);
        
        hideBottomUIMenu();
    }
    
    @Override
    protected void onStop()
    {
    	Log.d(TAG, "######onStop....");
        super.onStop();
    	MzPolySdk.getPolySdkInterface().onActivityStop(this);
        
        hideBottomUIMenu();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	hideBottomUIMenu();
    }
    
    
    
    
    
    /**
     * Works on mGLSurfaceView, which this class does not declare, so that field must be non-null
     * whenever this runs. On devices below KitKat nothing is changed. It is called again on pause,
     * resume, stop and focus change so the bars stay hidden.
     */
    protected void hideBottomUIMenu() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		// immersive sticky fullscreen, nav bar hidden
    		mGLSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    	    		 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    	    		 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	    		 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
    	    		 | View.SYSTEM_UI_FLAG_FULLSCREEN
    	    		 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    	    		 ); 
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
    	super.onActivityResult(requestCode, resultCode, data);
    	// Passes every result on to the SDK, so activities it started get their results back.
    	MzPolySdk.getPolySdkInterface().onActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // The exit decides whether the game finishes, so the default back handling is not run.
        MzPolySdk.getPolySdkInterface().onActivityBackPress(this);
        // When check 1001 passes, the channel's own exit confirmation asks; otherwise a dialog
        // ("Exit the game?", OK / Cancel) confirms first.
        if (SdgMzSdkHelper.isChannelFunctionSupported(1001)) {
        	SdgMzSdkHelper.destory();
        }else{
        	new AlertDialog.Builder(this).setMessage("是否退出游戏？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	SdgMzSdkHelper.destory();
                }
            })

            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog, and the game keeps running.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
    	Log.d(TAG,"### onCreate : "+savedInstanceState);
        super.onCreate(savedInstanceState);
        // Runs before the MzPolySdk setup below.
        ShareSDKUtils.prepare();
        if (isFinishing == false) {}
        
        // The helper gets the activity before its instance is handed to MzPolySdk.init.
        SdgMzSdkHelper.setActivity(this);
        MzPolySdk.init(this, "YOUR_MZ_APP_ID", "YOUR_MZ_APP_KEY", "YOUR_MZ_PAY_SIGN_KEY", SdgMzSdkHelper.getInstance());
    	hideBottomUIMenu();
    }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Log.d(TAG,"### onCreateView");
        
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil bits: an RGB565 surface with no
        // alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        
    	if (isFinishing == false) {
    		// Hands the launch intent to the app delegate, then registers this activity for remote
    		// notification handling.
    		LibAppDelegateInvoke.appLaunchingWithOptions(getIntent());
    		RemoteNotificationInvoke.getInstance().appLaunching(this);
    	}
    	return glSurfaceView;
    }
  
    static
    {
        // Runs when the class is first loaded, so the native library is in place before any
        // instance calls into it.
        System.loadLibrary("cocos2dcpp");
    }
    
//    ****************非标准function**************************
    
	public static String GetIPAddress()
	{
		// Returns null when there is no active connected network, or when it is neither mobile nor
		// Wi-Fi. On mobile it scans all interfaces and returns the first non-loopback IPv4
		// address, from any interface. On Wi-Fi it converts the integer from WifiManager.
		Context context = MainActivity;
		//1,check network state
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if(networkInfo ==null || !networkInfo.isConnected())
		{
			return null;
		}
		if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			try
			{
				for(Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();enNetI.hasMoreElements();)
				{
					NetworkInterface netI =enNetI.nextElement();
					for(Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();enumIpAddr.hasMoreElements();)
					{
						InetAddress inetAddress = enumIpAddr.nextElement();
						// Skips loopback and any IPv6 address.
						if(!inetAddress.isLoopbackAddress()&&inetAddress instanceof  Inet4Address)
						{
							return inetAddress.getHostAddress();
						}
					}
				}
			}catch(SocketException e)
			{
				// After a SocketException the method falls through and returns null.
				e.printStackTrace();
			}
		}
		else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			WifiManager wm =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int ipptrInt = wm.getConnectionInfo().getIpAddress();
			return intIP2StringIP(ipptrInt);
		}
		return null;
	}

    public static void setGPushUserID(String UserID)
    {
    	Log.d(TAG,"### setGPushUserID....");
    }
    
    public static String GetVersionCode()
    {
    	// Returns the package version name, not the version code, and stays empty if the lookup
    	// fails.
    	String str = "";
    	
    	PackageManager packageManager = MainActivity.getPackageManager();
    	String mPackageName = MainActivity.getPackageName();
    	try {
			PackageInfo mPackageInfo = packageManager.getPackageInfo(mPackageName, PackageManager.GET_ACTIVITIES);

			if (mPackageInfo != null)
			{
				str = mPackageInfo.versionName;
			}
		} catch (Exception e) {
			
		}
    	
    	return str;
    }
    
    //convert int-IPAddress to string-IPAddress
	public static String intIP2StringIP(int ip)
	{
		// Takes the lowest byte as the first octet: 0x0101A8C0 gives 192.168.1.1. Shifts bind
		// tighter than &, so the last term is masked after shifting, which drops sign-extended
		// bits.
		return (ip & 0xFF)+"."+((ip>>8)&0xFF)+"."+((ip>>16)&0xFF)+"."
						+(ip>>24 & 0xFF);
	}

}
