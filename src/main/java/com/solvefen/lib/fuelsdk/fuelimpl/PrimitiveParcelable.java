package com.solvefen.lib.fuelsdk.fuelimpl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A boxed primitive or String that can stand in a Parcelable list of a Bundle.
 * Propeller and fuelsdk share this one class.
 */
public final class PrimitiveParcelable implements Parcelable {

    private final Object mValue;

    public PrimitiveParcelable(Object value) {
        mValue = value;
    }

    public Object value() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(mValue);
    }

    public static final Parcelable.Creator<PrimitiveParcelable> CREATOR = new Parcelable.Creator<PrimitiveParcelable>() {
        @Override
        public PrimitiveParcelable createFromParcel(Parcel in) {
            return new PrimitiveParcelable(in.readValue(PrimitiveParcelable.class.getClassLoader()));
        }

        @Override
        public PrimitiveParcelable[] newArray(int size) {
            return new PrimitiveParcelable[size];
        }
    };
}
