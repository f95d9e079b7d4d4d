/*
 * Carries an outcome made of a success or failure state, an optional message and an optional
 * Bundle of data, any of which may be null. It implements Parcelable so it can travel inside an
 * Intent or Bundle. writeToParcel and the Parcel constructor handle the three fields in the same
 * order, and CREATOR rebuilds instances through that constructor.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

final class PropellerSDKResult implements Parcelable {
    /**
     * Contains methods for accessing result data.
     */
    public enum State {
        /**
         * Represents a successful result.
         */
        SUCCESS,
        
        /**
         * Represents a failed result.
         */
        FAILED
    }
    
    private PropellerSDKResult.State mState;
    private String mMessage;
    private Bundle mData;
    
    public PropellerSDKResult() {
        // The cast picks the State constructor, since a bare null would match both the State and
        // the Parcel one-argument constructors.
        this((PropellerSDKResult.State) null);
    }
    
    public PropellerSDKResult(PropellerSDKResult.State state) {
        this(state, null, null);
    }
    
    public PropellerSDKResult(PropellerSDKResult.State state, Bundle data) {
        this(state, null, data);
    }
    
    public PropellerSDKResult(PropellerSDKResult.State state, String message) {
        this(state, message, null);
    }
    
    public PropellerSDKResult(PropellerSDKResult.State state, String message, Bundle data) {
        mState = state;
        mMessage = message;
        mData = data;
    }
    
    public PropellerSDKResult(Parcel in) {
        int v = in.readInt();
        // Reverses the encoding used by writeToParcel: -1 becomes a null state, and any other
        // value indexes State.values() by ordinal, so reordering the State constants changes what
        // a given number means.
        mState = (v < 0 ? null : State.values()[v]);
        mMessage = in.readString();
        mData = in.readBundle();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null state is written as -1 so the reader can tell it apart from ordinal 0, which is
        // SUCCESS.
        out.writeInt(mState == null ? -1 : mState.ordinal());
        out.writeString(mMessage);
        out.writeBundle(mData);
    }
    
    public State getState() {
        return mState;
    }
    
    public String getMessage() {
        return mMessage;
    }
    
    public Bundle getData() {
        return mData;
    }
    
    public void setState(PropellerSDKResult.State state) {
        mState = state;
    }
    
    public void setMessage(String message) {
        mMessage = message;
    }
    
    public void setData(Bundle data) {
        mData = data;
    }
    
    // Required Parcelable stuff.
    
    public static final Parcelable.Creator<PropellerSDKResult> CREATOR = new Parcelable.Creator<PropellerSDKResult>() {
        @SuppressWarnings("synthetic-access")
        public PropellerSDKResult createFromParcel(Parcel in) {
            return new PropellerSDKResult(in);
        }
        
        @SuppressWarnings("synthetic-access")
        public PropellerSDKResult[] newArray(int size) {
            return new PropellerSDKResult[size];
        }
    };
}
