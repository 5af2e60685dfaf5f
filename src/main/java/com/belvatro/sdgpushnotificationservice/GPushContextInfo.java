/*
 * Describes an app registered with the push service by package name, launcher class, app id and
 * version, and passes between processes as a Parcelable. Identity rests only on the package name
 * compared ignoring case: equals and hashCode both use it, so entries that differ only in class,
 * id or version count as the same in hash sets and maps.
 */
package com.belvatro.sdgpushnotificationservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class GPushContextInfo implements Parcelable {
	
	public String m_strPackageName;
	public String m_strClassName;
	public String m_strAppID;
	/**
	 * Default until a version is set; createFromParcel overwrites it with whatever was written,
	 * null included.
	 */
	public String m_strAppVersion = "0.0.0.0";
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	
	@Override
	public int hashCode()
	{
		// Lowercasing with Locale.ROOT keeps the hash consistent with equalsIgnoreCase and
		// independent of the device language; for example, "Com.App" and "com.app" hash alike.
		return m_strPackageName.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public boolean equals(Object object)
	{
		boolean bEquals = false;
		if (object != null)
		{
			if (object == this)
			{
				bEquals = true;
			}
			else if (object instanceof GPushContextInfo)
			{
				GPushContextInfo info = (GPushContextInfo)object;
				if (info.m_strPackageName.equalsIgnoreCase(m_strPackageName))
				{
					bEquals = true;
				}
			}
		}
		
		return bEquals;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in createFromParcel.
		dest.writeString(m_strPackageName);
		dest.writeString(m_strClassName);
		dest.writeString(m_strAppID);
		dest.writeString(m_strAppVersion);
	}
	
	public static final Parcelable.Creator<GPushContextInfo> CREATOR = new Creator<GPushContextInfo>()
	{
		
		@Override
		public GPushContextInfo createFromParcel(Parcel source)
		{
			
			GPushContextInfo info = new GPushContextInfo();
			info.m_strPackageName = source.readString();
			info.m_strClassName = source.readString();
			info.m_strAppID = source.readString();
			info.m_strAppVersion = source.readString();
			return info;
		}

		@Override
		public GPushContextInfo[] newArray(int size)
		{
			return new GPushContextInfo[size];
		}
	};

}
