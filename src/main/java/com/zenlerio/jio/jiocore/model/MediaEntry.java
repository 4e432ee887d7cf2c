/*
 * Adds a media type and a description to TransferItem. Parceling writes the superclass fields
 * first and these two strings after them, and the private Parcel constructor reads them back in
 * that order. compareTo puts entries whose contents are selected after the others.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MediaEntry extends TransferItem implements Comparable<MediaEntry>, Serializable, Parcelable {
    private String mediaType;
    private String description;

    public String getDescription() {
	return this.description;
    }

    public String getMediaType() {
	return this.mediaType;
    }

    /**
     * Parses the mimeType slot, which holds a size as text, so 2048 gives 2048L. Null gives 0, and
     * non-numeric text throws NumberFormatException.
     */
    public long getMimeTypeAsLong() {
	if (mimeType != null) {
	    return Long.parseLong(mimeType);
	} else {
	    return 0;
	}
    }

    public MediaEntry() {
    }

    private MediaEntry(Parcel source) {
	super(source);

	this.mediaType = source.readString();
	this.description = source.readString();
    }

    public static final Parcelable.Creator<MediaEntry> CREATOR = new Creator<MediaEntry>() {
	@Override
	public MediaEntry createFromParcel(Parcel source) {
	    return new MediaEntry(source);
	}

	@Override
	public MediaEntry[] newArray(int size) {
	    return new MediaEntry[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    /**
     * When both entries have contents selected, titles decide case-insensitively and a null title
     * sorts first. When only one has, that one sorts last; when neither has, file names decide
     * case-insensitively. For example, a selected entry compared with an unselected one returns 1.
     */
    @Override
    public int compareTo(MediaEntry another) {
	boolean anotherContentsSelected = another.isContentsSelected();
	if (isContentsSelected() && anotherContentsSelected) {
	    if (title != null && another.getTitle() != null) {
		return title.compareToIgnoreCase(another.getTitle());
	    }
	    else if (title != null) {
		return 1;
	    }
	    else if (another.getTitle() != null) {
		return -1;
	    }
	    else {
		return 0;
	    }
	}
	else if (isContentsSelected()) {
	    return 1;
	}
	else if (anotherContentsSelected) {
	    return -1;
	}
	return getFileName().compareToIgnoreCase(another.getFileName());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);

	dest.writeString(mediaType);
	dest.writeString(description);
    }

    public void setMediaType(String mediaType) {
	this.mediaType = mediaType;
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("{id: ").append(getItemId()).append(", parent: ").append(getParentId());
	sb.append(", title: ").append(getTitle());
	sb.append(", display name: ").append(getDisplayName());
	sb.append(", filename: ").append(getFileName());
	sb.append(", directory: ").append(getDirectory());
	sb.append(", path: ").append(getPath());
	sb.append(", media type: ").append(mediaType);
	sb.append(", description: ").append(description);
	sb.append(", selected? ").append(isSelected());
	// The value after the contents selected label is the child count.
	sb.append(", contents selected? ").append(getChildCount());
	sb.append("}");

	return sb.toString();
    }
}
