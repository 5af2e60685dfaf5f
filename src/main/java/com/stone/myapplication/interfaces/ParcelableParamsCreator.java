/*
 * Parcelable creator that rebuilds ParcelableParams through its Parcel constructor and makes empty
 * arrays of the requested size.
 */
package com.stone.myapplication.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableParamsCreator implements Parcelable.Creator<ParcelableParams> {
    @Override
    public ParcelableParams[] newArray(int size) {
        return new ParcelableParams[size];
    }

    @Override
    public ParcelableParams createFromParcel(Parcel in) {
        return new ParcelableParams(in);
    }
}
