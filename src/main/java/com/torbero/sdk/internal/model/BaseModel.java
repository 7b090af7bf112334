package com.torbero.sdk.internal.model;

import android.os.Parcel;

/**
 * Base of the server's models that carry an id; its parcel form is the id, and subclasses write
 * their own fields after it.
 */
public abstract class BaseModel {

    private String id;

    /**
     * Subclasses call this first, so the id is read before their own fields, mirroring
     * writeToParcel.
     */
    protected BaseModel(Parcel source) {
        id = source.readString();
    }

    public String getId() {
        return id;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }
}
