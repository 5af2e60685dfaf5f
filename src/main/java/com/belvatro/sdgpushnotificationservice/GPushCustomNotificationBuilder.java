package com.belvatro.sdgpushnotificationservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * The class GPushCustomNotificationBuilder extends the basic notification builder.
 * The user can set an custom layout id, its' sub views' ids,
 * custom notification sound and the default large icon.
 */
public class GPushCustomNotificationBuilder extends GPushBasicNotificationBuilder {
	/**
	 * All six ids start at 0, so a builder that was never configured writes six zeros into the
	 * parcel.
	 */
	private int m_nLayoutId = 0;
	private int m_nLayoutIconId = 0;
	private int m_nLayoutTitleId = 0;
	private int m_nLayoutTextId = 0;
	private int m_nLargeIconId = 0;
	private int m_nSoundId = 0;
	
	/**
	 * Used to make this parcelable and recreate from parcel
	 */
	public static final Parcelable.Creator<GPushCustomNotificationBuilder> CREATOR = new Parcelable.Creator<GPushCustomNotificationBuilder>() {
		public GPushCustomNotificationBuilder createFromParcel(Parcel in) {
			// Rebuilt through the no-argument constructor, then filled by readFromParcel, so every
			// field must be restored there.
			GPushCustomNotificationBuilder item = new GPushCustomNotificationBuilder();
			item.readFromParcel(in);
			return item;
		}

		public GPushCustomNotificationBuilder[] newArray(int size) {
			return new GPushCustomNotificationBuilder[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getLargeIcon() {
		return m_nLargeIconId;
	}
	
	public int getLayoutIconId() {
		return m_nLayoutIconId;
	}
	
	public int getLayoutId() {
		return m_nLayoutId;
	}
	
	public int getLayoutTextId() {
		return m_nLayoutTextId;
	}
	
	public int getLayoutTitleId() {
		return m_nLayoutTitleId;
	}
	
	public int getNotificationSound() {
		return m_nSoundId;
	}
	
	/**
	 * Read the base builder data, then the layout ids, large icon and sound from the parcel
	 * 
	 * @param parcel
	 *            the parcel to read the data from
	 */
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		
		// The base class data comes first, then these six ints in the same order as writeToParcel;
		// reordering either side shifts every value after the change.
		m_nLayoutId = parcel.readInt();
		m_nLayoutIconId = parcel.readInt();
		m_nLayoutTitleId = parcel.readInt();
		m_nLayoutTextId = parcel.readInt();
		m_nLargeIconId = parcel.readInt();
		m_nSoundId = parcel.readInt();
	}
	
	/**
	 * Set a custom layout id and its sub views' ids
	 * 
	 * @param nLayoutId
	 *            id for customer layout
	 * @param nIconId
	 *            id of icon layout
	 * @param nTitleId
	 *            id of title layout
	 * @param nTextId
	 *            id of text layout
	 */
	public void setCustomLayout(int nLayoutId, int nIconId, int nTitleId, int nTextId) {
		// The four layout ids are always replaced together; passing 0 for one stores 0 rather than
		// keeping the earlier value.
		m_nLayoutId = nLayoutId;
		m_nLayoutIconId = nIconId;
		m_nLayoutTitleId = nTitleId;
		m_nLayoutTextId = nTextId;
	}
	
	/**
	 * Set the default large icon
	 * 
	 * @param nLargeIconId
	 *            large icon
	 * @return void
	 */
	public void setLargeIcon(int nLargeIconId) {
		m_nLargeIconId = nLargeIconId;
	}
	
	/**
	 * Set the custom sound
	 * 
	 * @param nSoundId
	 *            custom sound id
	 * @return void
	 */
	public void setNotificationSound(int nSoundId) {
		m_nSoundId = nSoundId;
	}
	
	/**
	 * Write the base builder data, then the layout ids, large icon and sound into the parcel
	 * 
	 * @param parcel
	 *            the parcel to put the data into
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		
		// This order must mirror readFromParcel exactly, because a parcel carries no field names.
		parcel.writeInt(m_nLayoutId);
		parcel.writeInt(m_nLayoutIconId);
		parcel.writeInt(m_nLayoutTitleId);
		parcel.writeInt(m_nLayoutTextId);
		parcel.writeInt(m_nLargeIconId);
		parcel.writeInt(m_nSoundId);
	}
}
