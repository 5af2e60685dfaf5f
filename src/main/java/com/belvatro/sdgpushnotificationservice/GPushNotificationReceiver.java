/*
 * Builds and posts a status-bar notification from a broadcast whose extras carry a push payload,
 * and acts only when the payload's package_name matches this app. onReceive runs the steps in
 * order: resolve icons, tell the monitor receiver, fill in title and text or a custom RemoteViews
 * layout, pick a sound, and attach click and delete PendingIntents that route back to the push
 * service. It then applies defaults and flags and posts under notification_id. The icon step
 * returns the large-icon id that the layout step needs. Every resource id taken from the payload
 * is checked with GPushBaseUtility.isIdInResources before use.
 */
package com.belvatro.sdgpushnotificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.List;

public class GPushNotificationReceiver extends BroadcastReceiver {

	/*
	 * 
	 * send notification received message.
	 * 
	 * */
	private void sendNotificationMonitorReceiver(Context sender, Intent intent, String strPackageName)
	{
		if (null == sender)
		{
			return;
		}

		// Re-broadcasts the payload's real_intent, msg_id and notification_id with the fixed type
		// notification_received, and setPackage limits delivery to the target app; a missing
		// msg_id or notification_id goes out as -1.
		Intent intentMonitor = new Intent("android.intent.action.GPushNotificationMonitorReceiver");
		int nMsgID = intent.getIntExtra("msg_id", -1);
		Intent nIntent = (Intent) intent.getParcelableExtra("real_intent");
		intentMonitor.putExtra("real_intent", nIntent);
		intentMonitor.putExtra("package_name", strPackageName);
		intentMonitor.putExtra("msg_id", nMsgID);
		intentMonitor.putExtra("notification_id", intent.getIntExtra("notification_id", -1));
		intentMonitor.putExtra("type",  "notification_received");
		intentMonitor.setPackage(strPackageName);
		sender.sendBroadcast(intentMonitor);
	}


	/*
	 * 
	 * set small icon and large icon of notification.
	 * 
	 * */
	@SuppressLint("NewApi")
	private int setNotificationIcon(Builder builder, Context context, Intent intent, String strAppPackageName)
	{
		// Returns the large-icon resource id for setNotificationRemoteViews. It is 0 when the
		// inputs are null, or when no installed package matches and neither icon extra is valid.
		int nLargeIconResID = 0;
		if (null == builder || null == context || null == intent)
		{
			return nLargeIconResID;
		}
		else 
		{
			int nDefaultAppIconResID = 0;
			PackageManager pManager = context.getPackageManager();
			// Scans every installed package for the target app's icon, matching without regard to
			// case; if none matches, the default stays 0.
			List<PackageInfo> lstPackages = pManager.getInstalledPackages(0);
			for (PackageInfo packageInfo : lstPackages)
			{
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				if (appInfo.packageName.equalsIgnoreCase(strAppPackageName))
				{
					nDefaultAppIconResID = appInfo.icon;
					break;
				}
			}

			int nStatusBarIconResID = -1;
			nStatusBarIconResID = intent.getIntExtra("status_bar_icon_id", -1);
			// An icon extra is used only when present and found among the app's drawables;
			// otherwise the app icon is used. Example: status_bar_icon_id absent gives -1, so the
			// app icon id is set.
			if (-1 == nStatusBarIconResID || !GPushBaseUtility.isIdInResources(strAppPackageName, "drawable", nStatusBarIconResID))
			{
				nStatusBarIconResID = nDefaultAppIconResID;
			}

			builder.setSmallIcon(nStatusBarIconResID);

			nLargeIconResID = -1;
			nLargeIconResID = intent.getIntExtra("large_icon_id", -1);
			// The large icon falls back to the resolved small icon, so with neither extra both
			// become the app icon.
			if (-1 == nLargeIconResID || !GPushBaseUtility.isIdInResources(strAppPackageName, "drawable", nLargeIconResID))
			{
				nLargeIconResID = nStatusBarIconResID;
			}

			return nLargeIconResID;
		}
	}


	/*
	 * 
	 * set the pending intent.
	 * 
	 * */
	private void setNotificationIntent(Builder builder, Context context, Intent intent, String strAppPackageName)
	{
		if (null == builder || null == context || null == intent)
		{
			return;
		}
		else 
		{
			// Both PendingIntents target the push service, reached by
			// GPushInterface.GPUSH_SERVICE_ACTION_NAME in the push service package, and the
			// service dispatches on the type extra, click or cancel.
			int nMsgID = intent.getIntExtra("msg_id", -1);
			int nNotificationID = intent.getIntExtra("notification_id", -1);

			Intent nIntent = (Intent) intent.getParcelableExtra("real_intent");
			Intent serviceIntent = new Intent(GPushInterface.GPUSH_SERVICE_ACTION_NAME);
			serviceIntent.setPackage(GPushInterface.getPushServicePackageName(context));
			serviceIntent.putExtra("real_intent", nIntent);
			serviceIntent.putExtra("package_name", strAppPackageName);
			serviceIntent.putExtra("msg_id", nMsgID);
			serviceIntent.putExtra("notification_id", nNotificationID);
			serviceIntent.putExtra("type", "click");
			// Request codes 2n for click and 2n+1 for delete keep each notification's two
			// PendingIntents distinct, so FLAG_UPDATE_CURRENT replaces only the matching one. For
			// example, notification 5 uses 10 and 11, and a missing notification_id (-1) gives -2
			// and -1.
			PendingIntent pendingIntent = PendingIntent.getService(context, nNotificationID * 2, serviceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			// The delete intent carries no real_intent, so a dismissal reports only the ids and
			// package.
			Intent cancelServiceIntent = new Intent(GPushInterface.GPUSH_SERVICE_ACTION_NAME);
			cancelServiceIntent.setPackage(GPushInterface.getPushServicePackageName(context));
			cancelServiceIntent.putExtra("msg_id", nMsgID);
			cancelServiceIntent.putExtra("package_name", strAppPackageName);
			cancelServiceIntent.putExtra("notification_id", nNotificationID);
			cancelServiceIntent.putExtra("type", "cancel");
			PendingIntent cancelPendingIntent = PendingIntent.getService(context, nNotificationID * 2 + 1,
					cancelServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setDeleteIntent(cancelPendingIntent);
		}
	}


	/**
	 * 
	 * set the notification remoteView.
	 * 
	 * */
	@SuppressLint("NewApi")
	private void setNotificationRemoteViews(Builder builder, Context context, Intent intent, int nLargeIconResID,
			String strAppPackageName)
	{
		if (null == builder || null == intent)
		{
			return;
		}

		int nLayoutID = -1;
		int nImageViewID = -1;
		int nTitleTextViewID = -1;
		int nTextViewID = -1;
		nLayoutID = intent.getIntExtra("layout_id", -1);
		nImageViewID = intent.getIntExtra("layout_icon_id", -1);
		nTitleTextViewID = intent.getIntExtra("layout_title_id", -1);
		nTextViewID = intent.getIntExtra("layout_text_id", -1);
		String strNotificationTitle = intent.getStringExtra("notification_title");
		String strNotificationContent = intent.getStringExtra("notification_contents");

		// A custom layout needs all four ids; if any is missing, the standard title and text are
		// used instead.
		if (-1 == nLayoutID || -1 == nImageViewID || -1 == nTitleTextViewID || -1 == nTextViewID)
		{
			builder.setContentTitle(strNotificationTitle);
			builder.setContentText(strNotificationContent);
		}
		else 
		{
			// If any of the four ids is not in the app's resources, the method returns without
			// setting content, so neither the standard text nor the layout is applied.
			if (!GPushBaseUtility.isIdInResources(strAppPackageName, "layout", nLayoutID))
			{
				return;
			}

			if (!GPushBaseUtility.isIdInResources(strAppPackageName, "id", nImageViewID))
			{
				return;
			}

			if (!GPushBaseUtility.isIdInResources(strAppPackageName, "id", nTitleTextViewID))
			{
				return;
			}

			if (!GPushBaseUtility.isIdInResources(strAppPackageName, "id", nTextViewID))
			{
				return;
			}


			RemoteViews contentView = new RemoteViews(strAppPackageName, nLayoutID);
			contentView.setTextViewText(nTitleTextViewID, strNotificationTitle);
			contentView.setTextViewText(nTextViewID, strNotificationContent);
			// nLargeIconResID is 0 only when no icon resolved; the image view then keeps whatever
			// its layout defines.
			if (0 != nLargeIconResID)
			{
				
				// The drawable comes from this receiver's own resources, which belong to the
				// target app because onReceive proceeds only when the package names match.
				Drawable mDrawable = context.getResources().getDrawable(nLargeIconResID);
				Bitmap bitMap = null;
				// Only bitmap and nine-patch drawables are converted; any other kind leaves bitMap
				// null, and the image is not set.
				if (mDrawable instanceof BitmapDrawable)
				{
					BitmapDrawable bDrawable = (BitmapDrawable)mDrawable;
					bitMap = bDrawable.getBitmap();
				}
				else if (mDrawable instanceof NinePatchDrawable)
				{
					// A nine-patch is drawn into a new bitmap at its intrinsic size, using
					// ARGB_8888 unless the drawable is opaque, so that transparency is kept, and
					// RGB_565 otherwise.
					bitMap = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(),
							mDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					mDrawable.setBounds(0, 0, bitMap.getWidth(), bitMap.getHeight());
					mDrawable.draw(new Canvas(bitMap));
				}
				
				if (null != bitMap)
				{
					contentView.setImageViewBitmap(nImageViewID, bitMap);
				}
			}
			builder.setContent(contentView);
		}
	}


	/*
	 * set notification sound.
	 * 
	 * */
	private boolean setNotificationSound(Builder builder, Intent intent, String strAppPackageName)
	{
		// Returns false only when sound_id is given but is not a raw resource of the app, and
		// onReceive then adds DEFAULT_SOUND. Null inputs or a missing sound_id return true and set
		// no sound.
		if (null == builder || null == intent)
		{
			return true;
		}
		else 
		{
			int nSoundResID = intent.getIntExtra("sound_id", -1);
			if (-1 != nSoundResID)
			{
				if (GPushBaseUtility.isIdInResources(strAppPackageName, "raw", nSoundResID))
				{
					// The android.resource URI addresses the raw resource by its numeric id under
					// the app's package.
					String strSoundPath = "android.resource://" + strAppPackageName + "/" + nSoundResID;
					Uri soundUri = Uri.parse(strSoundPath);
					builder.setSound(soundUri);
				}
				else 
				{
					return false;
				}
			}

			return true;
		}
	}


	/*
	 *
	 * receive the message, and deal with it.
	 * 
	 * */
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String strAppPackageName = intent.getStringExtra("package_name");
		// Payloads addressed to any other package are ignored entirely.
		if (context.getPackageName().equalsIgnoreCase(strAppPackageName))
		{
			Builder builder = new Notification.Builder(context);
			// Icons come first because the large-icon id they return feeds the layout step.
			int nLargeIconResID = setNotificationIcon(builder, context, intent, strAppPackageName);
			// The monitor is told of receipt before the notification is built or posted.
			sendNotificationMonitorReceiver(context, intent, strAppPackageName);
			setNotificationRemoteViews(builder, context, intent, nLargeIconResID, strAppPackageName);
			boolean bIsSetSound = setNotificationSound(builder, intent, strAppPackageName);

			int nAutoCancel = intent.getIntExtra("auto_cancel", -1);
			// auto_cancel absent (-1) or 1 turns auto-cancel on; any other value leaves the
			// builder's default.
			if (-1 == nAutoCancel || 1 == nAutoCancel)
			{
				builder.setAutoCancel(true);
			}

			setNotificationIntent(builder, context, intent, strAppPackageName);
			
			// Defaults start from notification_defaults (0 if absent), and an invalid sound_id
			// adds the system default sound.
			int nDefaults = intent.getIntExtra("notification_defaults", 0);
			if (!bIsSetSound)
			{
				nDefaults |= Notification.DEFAULT_SOUND;
			}
			builder.setDefaults(nDefaults);
			
			NotificationManager nManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
			// When should_remove_notification_id is given, that notification is cancelled before
			// the new one is posted.
			int nShouldRemoveNotificationID = intent.getIntExtra("should_remove_notification_id", -1);
			if (-1 != nShouldRemoveNotificationID)
			{
				nManager.cancel(nShouldRemoveNotificationID);
			}
			Notification nNotification = builder.build();
			int nNotificationFlags = intent.getIntExtra("notification_flags", -1);
			if (-1 != nNotificationFlags)
			{
				// notification_flags replaces the whole flags field after build, overwriting flags
				// the builder set, such as auto-cancel.
				nNotification.flags = nNotificationFlags;
			}
			int nNotificationID = intent.getIntExtra("notification_id", -1);
			// Posting reuses notification_id, the same id the click and delete request codes are
			// derived from; a missing id posts under -1.
			nManager.notify(nNotificationID, nNotification);
		}
	}
}
