package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a JioTransferObject from the parcel that its writeToParcel wrote.
 */
class TransferObjectCreator implements Parcelable.Creator<JioTransferObject> {

    @Override
    public JioTransferObject createFromParcel(Parcel parcel) {
        return new JioTransferObject(parcel);
    }

    @Override
    public JioTransferObject[] newArray(int size) {
        return new JioTransferObject[size];
    }
}
