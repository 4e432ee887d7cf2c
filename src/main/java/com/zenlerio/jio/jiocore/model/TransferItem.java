/*
 * Base record for one item the app can move: ids linking it to a parent, path and name fields, a
 * title, and selection state with a child count. Subclasses add their own fields, append them to
 * the Parcel after the fields written here, and read them back in the same order. setSelected is
 * the one setter that also updates changed. clone gives a shallow copy of the same runtime class.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TransferItem implements Parcelable, Serializable, Cloneable {
	private long itemId;
	private long parentId;
	private String path;
	private String fileName;
	/**
	 * Package access lets subclasses in this package, such as TrackItem, MediaEntry and OfferItem,
	 * read and write these fields directly.
	 */
	boolean selected = false;
	boolean enabled = false;
	/**
	 * Set only by setSelected and never parceled, so a copy rebuilt from a Parcel starts false;
	 * childCount is not parceled either and comes back as 0.
	 */
	private boolean changed;
	private String directory;
	private String displayName;
	String title;
	String mimeType;
	boolean flagged = false;
	private String thumbnailPath;
	private int childCount;
	private boolean contentsSelected;
	private String sourcePath;
	private String artist;
	private boolean partiallySelected = false;

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public void setContentsSelected(boolean contentsSelected) {
		this.contentsSelected = contentsSelected;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getDirectory() {
		return directory;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public long getItemId() {
		return itemId;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public int getChildCount() {
		return childCount;
	}

	public long getParentId() {
		return parentId;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The size in bytes as text. The photo and file managers keep it in the mimeType slot.
	 */
	public String getSize() {
		return mimeType;
	}

	public String getTitle() {
		return title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isContentsSelected() {
		return contentsSelected;
	}

	public boolean isPartiallySelected() {
		return partiallySelected;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public TransferItem() {
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public String getArtist() {
		return artist;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setPartiallySelected(boolean partiallySelected) {
		this.partiallySelected = partiallySelected;
	}

	/**
	 * changed records whether this call flipped the flag. False to true sets it true, and a second
	 * call with true sets it back to false, so it reflects only the last call.
	 */
	public void setSelected(boolean selected) {
		if (this.selected == selected) {
			this.changed = false;
		} else {
			this.changed = true;
		}
		this.selected = selected;
	}

	/**
	 * Returns a shallow copy of this item.
	 */
	@Override
	public TransferItem clone() throws CloneNotSupportedException {
	    // Object.clone copies every field into an object of the same runtime class, so subclasses
	    // get a copy of their own type that shares the same string references.
	    return (TransferItem) super.clone();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads these values in this exact order, so a field added here has
		// to be read at the same position. Subclasses write their own fields only after this call.
		dest.writeLong(itemId);
		dest.writeLong(parentId);
		dest.writeInt(contentsSelected ? 1 : 0);
		dest.writeString(path);
		dest.writeString(fileName);
		dest.writeString(directory);
		dest.writeString(mimeType);
		dest.writeString(displayName);
		dest.writeString(title);
		dest.writeString(thumbnailPath);
		dest.writeString(sourcePath);
		dest.writeString(artist);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(partiallySelected ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(flagged ? 1 : 0);
	}

	protected TransferItem(Parcel source) {
		this.itemId = source.readLong();
		this.parentId = source.readLong();
		// Booleans come back from the 1 or 0 ints that writeToParcel stores.
		this.contentsSelected = (source.readInt() == 1 ? true : false);
		this.path = source.readString();
		this.fileName = source.readString();
		this.directory = source.readString();
		this.mimeType = source.readString();
		this.displayName = source.readString();
		this.title = source.readString();
		this.thumbnailPath = source.readString();
		this.sourcePath = source.readString();
		this.artist = source.readString();
		this.selected = source.readInt() == 1;
		this.partiallySelected = source.readInt() == 1;
		this.enabled = source.readInt() == 1;
		this.flagged = source.readInt() == 1;
	}

	/**
	 * Builds a plain TransferItem; subclasses such as MediaEntry declare their own CREATOR to get
	 * their own type back.
	 */
	public static final Parcelable.Creator<TransferItem> CREATOR = 
		new Creator<TransferItem>()		{
			@Override
			public TransferItem createFromParcel(Parcel source) {
				return new TransferItem(source);
			}
			
			@Override
			public TransferItem[] newArray(int size) {
				return new TransferItem[size];
			}
		};
}
