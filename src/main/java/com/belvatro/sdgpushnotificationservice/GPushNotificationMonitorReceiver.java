/*
 * Base receiver that apps extend to learn about their push notifications. onReceive handles only
 * broadcasts whose package_name extra equals the app's own package, ignoring case. It then
 * dispatches on the type extra to one of three empty hooks that subclasses override. The protected
 * getters read the extras GPushMsgProcessor attaches and return -1 or null when they are absent.
 */
package com.belvatro.sdgpushnotificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/*
 * 在使用 GPush Service 的时候需要继承本类，实现相应的接口.
*/
public class GPushNotificationMonitorReceiver extends BroadcastReceiver
{
	/*
	 * @Method: getMsgID
	 * @Access: protected
	 * @Static: 
	 * @Param: intent 接收到的广播. 
	 * @Return: 返回接口服务器给此消息分配的消息id.
	*/
	
	protected int getMsgID(Intent intent)
	{
		// Returns -1 when the broadcast has no message ID.
		return intent.getIntExtra(GPushNotificationParamDef.MSG_ID_PARAM_NAME, -1);
	}
	
	/*
	 * @Method: getNotificationExtra
	 * @Access: protected
	 * @Static: 
	 * @Param: receivedIntent 接收的广播.
	 * @Return: 返回 设置给服务器的notification的私有数据.
	*/
	
	protected String getNotificationExtra(Intent receivedIntent)
	{
		String notificationExtra = null;
		// The real intent is the inner intent GPushMsgProcessor nests in the receiver intent. For
		// open type 0 it carries the notification bundle; for other types the result is null
		// unless the parsed URI supplied that extra.
		Intent realIntent = (Intent)receivedIntent.getParcelableExtra(GPushNotificationParamDef.REAL_INTENT_PARAM_NAME);
		if (realIntent != null) {
            Bundle extras = realIntent.getExtras();
            if (extras != null) {
            	notificationExtra = extras.getString("notification_extra");
            }
        }
		
		return notificationExtra;
	}
	
	/*
	 * @Method: getNotificationID
	 * @Access: protected
	 * @Static: 
	 * @Param: receivedIntent 接收到的广播. 
	 * @Return: 返回消息唯一id.
	*/
	
	protected int getNotificationID(Intent receivedIntent)
	{
		// This is the ID generated for the receiver intent, not the message ID; -1 when absent.
		return receivedIntent.getIntExtra(GPushNotificationParamDef.NOTIFICATION_ID_PARAM_NAME, -1);	
	}
	
	/*
	 * @Method: getNotificationPackageName
	 * @Access: protected
	 * @Static: 
	 * @Param: receivedIntent 接收到的广播. 
	 * @Return: 返回 要通知显示的notification的 package name.
	*/
	
	protected String getNotificationPackageName(Intent receivedIntent)
	{
		return  receivedIntent.getStringExtra(GPushNotificationParamDef.PACKAGE_NAME_PARAM_NAME);
	}
	
	
	/*
	 * @Method: onNotificationMsgReceived
	 * @Access: public 
	 * @Static: 
	 * @Param: context 上下文对象. 
	 * 		   receivedIntent 接收到的广播.  
	 * @Return: void
	 * 			注意, 此方法会回调到UI主线程中运行, 因此需要自行确保运行在此方法中的代码效率。
	*/
	
	public void onNotificationMsgReceived(Context context, Intent receivedIntent){}
	
	/*
	 * @Method: onNotificationMsgClicked
	 * @Access: public 
	 * @Static: 
	 * @Param: context 上下文对象. 
	 * 		   receivedIntent 接收到的广播.  
	 * @Return: void
	 * 			注意, 此方法会回调到UI主线程中运行, 因此需要自行确保运行在此方法中的代码效率。
	*/
	
	public void onNotificationMsgClicked(Context context, Intent receivedIntent) {
		
	}
	
	/*
	 * @Method: onNotificationMsgRemoved
	 * @Access: public 
	 * @Static: 
	 * @Param: context 上下文对象. 
	 * 		   receivedIntent 接收到的广播. 
	 * @Return: void
	 * 			注意, 此方法会回调到UI主线程中运行, 因此需要自行确保运行在此方法中的代码效率。
	*/
	
	public void onNotificationMsgRemoved(Context context, Intent receivedIntent) {
		
	}
	
	/*
	 * @Method: onReceive
	 * @Access: public 
	 * @Static: 
	 * @Override:
	 * @Param: context 上下文对象. 
	 * 		   intent 接收到的广播.  
	 * @Return: 
	 * 				注意, 此方法会回调到UI主线程中运行, 因此需要自行确保运行在此方法中的代码效率。
	*/
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (context != null && intent != null) 
		{
            String packageName = intent.getStringExtra(GPushNotificationParamDef.PACKAGE_NAME_PARAM_NAME);
            // A null packageName makes equalsIgnoreCase return false, so broadcasts without that
            // extra are ignored.
            if (context.getPackageName().equalsIgnoreCase(packageName)) 
            {
            	String intentFlag = intent.getStringExtra(GPushNotificationParamDef.NOTIFICATION_MONITOR_TYPE);
            	// A missing or unrecognised type is ignored without a log line.
            	if(intentFlag != null)
            	{	
            		if(intentFlag.equalsIgnoreCase(GPushNotificationParamDef.NOTIFICATION_RECEIVED_MONITOR))
            		{
                		GPushBaseUtility.doPushServiceLogger("the notification received, the package name is:" + packageName);
            			onNotificationMsgReceived(context, intent);
            		}
            		else if(intentFlag.equalsIgnoreCase(GPushNotificationParamDef.USER_CLICK_NOTIFICATION))
            		{
                		GPushBaseUtility.doPushServiceLogger("the notification is clicked, the package name is:" + packageName);
            			onNotificationMsgClicked(context, intent);
            		}
            		else if(intentFlag.equalsIgnoreCase(GPushNotificationParamDef.USER_CANCEL_NOTIFICATION))
            		{
                		GPushBaseUtility.doPushServiceLogger("the notification is removed, the package name is:" + packageName);
            			onNotificationMsgRemoved(context, intent);
            		}
            	}
            }
        }
	}	
}
