/*
 * Relays upgrade events from the upgrade library to native game code. Each callback logs its event
 * name, then posts a Runnable through runOnGLThread, and that Runnable calls the matching static
 * native method with the same arguments. Native handlers therefore run on the render thread, not
 * on the thread that raised the event. The activity given to the constructor is the only shared
 * state, and it must be non-null before any event arrives. onResetDownload is the one event that
 * is logged but not forwarded.
 */
package com.belvatro.nornetia.gameplus;

import android.util.Log;

import com.nornetia.gameplus.upgrade.UpgradeCallback;

import org.cocos2dx.lib.Cocos2dxActivity;

public class sdgUpgradeCocos2dCallback implements UpgradeCallback{
	/**
	 * Used only to reach the GL thread; if it is null, each forwarding callback throws a
	 * NullPointerException on its first event.
	 */
	private Cocos2dxActivity appContext = null;
	public sdgUpgradeCocos2dCallback(Cocos2dxActivity context){
		appContext = context;
	}
	
	@Override
	public	void	onDownloadCancel(){		
		Log.v("SDGUpgrade", "onDownloadCancel");
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntDownloadCancel();
			}			   			    			
		});
	}
    
	@Override
	public	void	onDownloadChange(final long progress, final long total) {
		Log.v("SDGUpgrade", "onDownloadChange");
    	// The parameters are final so the anonymous Runnable can capture them; the Runnable reads
    	// the captured values later, on the GL thread.
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntDownloadChange(progress,total);
			}			   			    			
		});
	}

	@Override	
	public	void	onDownloadFinish(final boolean success,final String message) {
		Log.v("SDGUpgrade", "onDownloadFinish");
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntDownloadFinish(success,message);
			}			   			    			
		});
	}

	@Override	
	public	void	onDownloadStart() {
		Log.v("SDGUpgrade", "onDownloadStart");
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntDownloadStart();
			}			   			    			
		});
	}

	@Override	
	public	void	onError(final String message) {
		Log.v("SDGUpgrade", "onError");
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntError(message);
			}			   			    			
		});
	}

	@Override	
	public	void	onMD5CheckFinish(final boolean success, final String message){
		Log.v("SDGUpgrade", "onMD5CheckFinish");
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntMD5CheckFinish(success,message);
			}			   			    			
		});
	}

	@Override	
	public	void	onMD5CheckStart() {
		Log.v("SDGUpgrade", "onMD5CheckStart");
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntMD5CheckStart();
			}			   			    			
		});
	}

	@Override	
	public	void	onResetDownload(String message) {
		Log.v("SDGUpgrade", "onResetDownload");
	}

	@Override	
	public  void	onUpgradeInfoResult(final int result, final String message) {
		Log.v("SDGUpgrade", "onUpgradeInfoResult");
    	appContext.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				ntUpgradeInfoResult(result,message);
			}			   			    			
		});
	}

	/**
	 * Implemented in native code, and called only from Runnables posted above, so always on the GL
	 * thread.
	 */
	public static native void ntDownloadCancel();
	public static native void ntDownloadChange(final long progress, final long total);
	public static native void ntDownloadFinish(final boolean success,final String message);
	public static native void ntDownloadStart();
	public static native void ntError(final String message);
	public static native void ntMD5CheckFinish(final boolean success, final String message);
	public static native void ntMD5CheckStart();
	public static native void ntUpgradeInfoResult(final int result, final String message);
}
