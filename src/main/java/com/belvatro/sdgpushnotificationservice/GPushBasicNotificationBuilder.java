/*
 * Holds three notification settings (flags, defaults and a status bar icon resource id) and
 * carries them across processes as a Parcelable. writeToParcel and readFromParcel must use the
 * same order, flags then defaults then icon, because the parcel stores bare ints with no names;
 * CREATOR rebuilds an instance through readFromParcel. Defaults start at Notification.DEFAULT_ALL,
 * so an untouched builder asks for the default sound, vibration and lights.
 */
package com.belvatro.sdgpushnotificationservice;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class GPushBasicNotificationBuilder implements Parcelable {
	private int m_nFlags = 0;
	private int m_nDefaults = Notification.DEFAULT_ALL;
	/**
	 * 0 is not a valid resource id, so it means no icon has been set.
	 */
	private int m_nStatusbarIcon = 0;
	
	public GPushBasicNotificationBuilder()
	{
		super();
	}
	
	public int getNotificationFlags()
	{
		return m_nFlags;
	}
	
	public void setNotificationFlags(int nFlags)
	{
		m_nFlags = nFlags;
	}
	
	public int getNotificationDefaults()
	{
		return m_nDefaults;
	}
	
	public void setNotificationDefaults(int nDefaults)
	{
		m_nDefaults = nDefaults;
	}
	
	public int getStatusbarIcon()
	{
		return m_nStatusbarIcon;
	}
	
	public void setStatusbarIcon(int nIconResID)
	{
		m_nStatusbarIcon = nIconResID;
	}
	
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(m_nFlags);
		dest.writeInt(m_nDefaults);
		dest.writeInt(m_nStatusbarIcon);
	}
	
	protected void readFromParcel(Parcel source)
	{
		// Reads back in the exact order writeToParcel wrote.
		m_nFlags = source.readInt();
		m_nDefaults = source.readInt();
		m_nStatusbarIcon = source.readInt();
	}
	
	public static final Parcelable.Creator<GPushBasicNotificationBuilder> CREATOR = new Creator<GPushBasicNotificationBuilder>()
	{
		@Override
		public GPushBasicNotificationBuilder createFromParcel(Parcel source)
		{
			GPushBasicNotificationBuilder builder = new GPushBasicNotificationBuilder();
			builder.readFromParcel(source);
			return builder;
		}

		@Override
		public GPushBasicNotificationBuilder[] newArray(int size)
		{
			return new GPushBasicNotificationBuilder[size];
		}
	};
	

}
