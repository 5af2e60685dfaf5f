/*
 * Parcelable wrapper of one Bundle. writeToParcel writes the Bundle, and the Parcel constructor,
 * reached through CREATOR, reads it back with this class's loader.
 */
package com.stone.myapplication.interfaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters carried across processes as a Bundle.
 */
public class ParcelableParams implements Parcelable {
    /**
     * Android finds the creator by this exact public static field name.
     */
    public static final Parcelable.Creator<ParcelableParams> CREATOR = new ParcelableParamsCreator();

    public final Bundle params;

    public ParcelableParams(Bundle params) {
        this.params = params;
    }

    ParcelableParams(Parcel in) {
        // This class's loader lets custom Parcelable values inside the Bundle be rebuilt.
        params = in.readBundle(ParcelableParams.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0 because the Bundle is not flagged as holding file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(params);
    }
}
