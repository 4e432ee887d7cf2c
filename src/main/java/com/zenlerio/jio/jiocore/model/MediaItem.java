/*
 * Display model for one media entry, filled through setters and read through getters, with the
 * selection state of TransferItem overridden by a plain field. compareTo orders by sortName
 * descending, with null names last. Both Parcelable and Serializable are declared, and
 * describeContents returns 0.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Plain holder of display fields. selected starts true, so isSelected returns true until
 * setSelected(false) is called. Its own path, mimeType, artist and size fields (accessors named "2" and
 * getVideo*) are apart from the TransferItem ones.
 */
public class MediaItem extends TransferItem implements Comparable<MediaItem>, Serializable, Parcelable{

    boolean selected = true;
    /**
     * Fields have package access, so classes in this package can read and write them without the
     * setters.
     */
    String name;
    String label;
    String description;
    String date;
    String size;
    /**
     * path, mimeType and artist are written only by setPath2, setMimeType2 and setArtist2.
     */
    String path;
    String sortName;
    String type;
    String id;
    String url;
    String mimeType;
    String author;
    String album;
    String artist;
    String thumbnail;
    String icon;
    String parentId;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the size field written by setSize.
     */
    public String getVideoBucketId() {
        return size;
    }

    /**
     * Returns the path field set by setPath2.
     */
    public String getVideoCategory() {
        return path;
    }

    public String getSortName() {
        return sortName;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the mimeType field set by setMimeType2.
     */
    public String getVideoIsPrivate() {
        return mimeType;
    }

    public String getAuthor() {
        return author;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Returns the artist field set by setArtist2.
     */
    public String getVideoLongitude() {
        return artist;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the parentId field set by setParentId.
     */
    public String getVideoTags() {
        return parentId;
    }

    /**
     * Compares the other name to this one, so banana sorts before apple. A null sortName sorts
     * after any set one, and two nulls compare equal.
     */
    @Override
    public int compareTo(MediaItem another) {
        if (this.sortName == null && another.sortName == null) {
            return 0;
        } else if (this.sortName != null && another.sortName == null) {
            return -1;
        } else if (this.sortName == null && another.sortName != null) {
            return 1;
        } else {
            return another.sortName.compareTo(this.sortName);
        }
    }

    /**
     * Overrides the selection of TransferItem with the local field that isSelected reads.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected=selected;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setPath2(String path) {
        this.path = path;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMimeType2(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist2(String artist) {
        this.artist = artist;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public boolean isSelected(){
        return selected;
    }

    /**
     * No special contents such as file descriptors are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
