/*
 * A Parcelable with no state. writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so a parcel round trip simply yields a new empty instance. describeContents returns 0
 * because there is nothing special to describe.
 */
package com.calvevel.EQSafety.Networking;

import android.os.Parcel;
import android.os.Parcelable;

public class EQError implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public EQError() {
    }

    private EQError(Parcel in) {
    }

    public static final Parcelable.Creator<EQError> CREATOR = new Parcelable.Creator<EQError>() {
        @Override
        public EQError createFromParcel(Parcel source) {
            return new EQError(source);
        }

        @Override
        public EQError[] newArray(int size) {
            return new EQError[size];
        }
    };
}
