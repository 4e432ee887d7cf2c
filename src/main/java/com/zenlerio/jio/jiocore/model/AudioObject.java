/*
 * Reads audio metadata from audio.* keys on top of the shared media fields of MediaObject. Text
 * fields return null when unset. The kind flags default to false, except isMusic, which defaults
 * to true so an untagged track counts as music.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class AudioObject extends MediaObject {

	public AudioObject() {
		super(null, 12);
	}

	public AudioObject(JSONObject json) {
		super(json, 12);
	}

	public String getAlbum() {
		return getString("audio.album");
	}

	public String getAlbumId() {
		return getString("audio.album.id");
	}

	/**
	 * Reads the same audio.album key as getAlbum.
	 */
	public String getAlbumName2() {
		return getString("audio.album");
	}

	public String getArtist() {
		return getString("audio.artist");
	}

	public String getArtistId() {
		return getString("audio.artist.id");
	}

	public String getBookmark() {
		return getString("audio.bookmark");
	}

	public String getComposer() {
		return getString("audio.composer");
	}

	public String getTrack() {
		return getString("audio.track");
	}

	public String getYear() {
		return getString("audio.year");
	}

	public boolean isAlarm() {
		return getBoolean("audio.alarm", false);
	}

	public boolean isMusic() {
		return getBoolean("audio.music", true);
	}

	public boolean isNotification() {
		return getBoolean("audio.notification", false);
	}

	public boolean isPodcast() {
		return getBoolean("audio.podcast", false);
	}

	public boolean isRingtone() {
		return getBoolean("audio.ringtone", false);
	}

}
