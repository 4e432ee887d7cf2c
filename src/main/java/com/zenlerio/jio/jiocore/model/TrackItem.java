/*
 * Extends TransferItem with track metadata held as strings; year, duration and track number are
 * never parsed. compareTo sorts by sortKey, and selection reads and writes the inherited selected
 * field directly.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TrackItem extends TransferItem implements Comparable<TrackItem>, Serializable, Parcelable {
	String album;
	String performer;
	String sortKey;
	String genre;
	String year;
	String duration;
	String trackNumber;
	String lyrics;
	String composer;
	String encoding;
	
	public String getAlbum() {
		return album;
	}
	
	public String getPerformer() {
		return performer;
	}
	
	public String getSortKey() {
		return sortKey;
	}
	
	public String getGenre() {
		return genre;
	}
	
	public String getYear() {
		return year;
	}
	
	public String getDuration() {
		return duration;
	}
	
	public String getTrackNumber() {
		return trackNumber;
	}
	
	public String getLyrics() {
		return lyrics;
	}
	
	public String getComposer() {
		return composer;
	}
	
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Sorts by sortKey in descending order: the call compares the other key with this one, so with
	 * keys b and a, b comes first.
	 */
	@Override
	public int compareTo(TrackItem another) {
		if (another.sortKey == null) {
			// Two items without a sortKey compare equal.
			if (this.sortKey == null) {
				return 0;
			}
			
			// Nulls last.
			return -1;
		}

		if (this.sortKey == null) {
			return 1;
		}

		return another.sortKey.compareTo(this.sortKey);
	}

	/**
	 * Sets the flag directly, so unlike TransferItem.setSelected it leaves changed as it was.
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setTrackNumber(String trackNumber) {
		this.trackNumber = trackNumber;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	public void setComposer(String composer) {
		this.composer = composer;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void noOpFive(String value) {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
