package com.zenlerio.jio.jiocore.model;

import java.io.Serializable;

/**
 * One audio file as read from the media store on the sending side, with the columns that are
 * sent in its AudioObject.
 */
public class AudioItem extends TransferItem implements Comparable<AudioItem>, Serializable {
	private int id;
	private String filePath;
	private String size;
	private String dateAdded;
	private String dateModified;
	private String album;
	private String albumId;
	private String albumKey;
	private String artistId;
	private String artistKey;
	private String bookmark;
	private String composer;
	private String duration;
	private String titleKey;
	private String track;
	private String year;
	private String ringtoneUri;
	private boolean alarm;
	private boolean music;
	private boolean notification;
	private boolean podcast;
	private boolean ringtone;
	private boolean preselected;
	private boolean transferable;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getFilePath() { return filePath; }
	/** The path is also the item's own, which the transfer log and the web share read. */
	public void setFilePath(String filePath) { this.filePath = filePath; setPath(filePath); }
	@Override
	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }
	public String getDateAdded() { return dateAdded; }
	public void setDateAdded(String dateAdded) { this.dateAdded = dateAdded; }
	public String getDateModified() { return dateModified; }
	public void setDateModified(String dateModified) { this.dateModified = dateModified; }
	public String getAlbum() { return album; }
	public void setAlbum(String album) { this.album = album; }
	public String getAlbumId() { return albumId; }
	public void setAlbumId(String albumId) { this.albumId = albumId; }
	public String getAlbumKey() { return albumKey; }
	public void setAlbumKey(String albumKey) { this.albumKey = albumKey; }
	public String getArtistId() { return artistId; }
	public void setArtistId(String artistId) { this.artistId = artistId; }
	public String getArtistKey() { return artistKey; }
	public void setArtistKey(String artistKey) { this.artistKey = artistKey; }
	public String getBookmark() { return bookmark; }
	public void setBookmark(String bookmark) { this.bookmark = bookmark; }
	public void setComposer(String composer) { this.composer = composer; }
	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }
	public void setTitleKey(String titleKey) { this.titleKey = titleKey; }
	public String getTrack() { return track; }
	public void setTrack(String track) { this.track = track; }
	public String getYear() { return year; }
	public void setYear(String year) { this.year = year; }
	public String getRingtoneUri() { return ringtoneUri; }
	public void setRingtoneUri(String ringtoneUri) { this.ringtoneUri = ringtoneUri; }
	public boolean isAlarm() { return alarm; }
	public void setAlarm(boolean alarm) { this.alarm = alarm; }
	public boolean isMusic() { return music; }
	public void setMusic(boolean music) { this.music = music; }
	public boolean isNotification() { return notification; }
	public void setNotification(boolean notification) { this.notification = notification; }
	public boolean isPodcast() { return podcast; }
	public void setPodcast(boolean podcast) { this.podcast = podcast; }
	public boolean isRingtone() { return ringtone; }
	public void setRingtone(boolean ringtone) { this.ringtone = ringtone; }
	public void setPreselected(boolean preselected) { this.preselected = preselected; }
	public void setTransferable(boolean transferable) { this.transferable = transferable; }

	/**
	 * The directory relative to the category's root, sent as "album.name".
	 */
	public String getAlbumName() {
		return getDirectory();
	}

	/**
	 * Sorts by title, then by file path; a missing title sorts first.
	 */
	@Override
	public int compareTo(AudioItem another) {
		String a = getTitle() == null ? "" : getTitle();
		String b = another.getTitle() == null ? "" : another.getTitle();
		int c = a.compareToIgnoreCase(b);
		if (c != 0 || filePath == null || another.filePath == null) {
			return c;
		}
		return filePath.compareTo(another.filePath);
	}
}
