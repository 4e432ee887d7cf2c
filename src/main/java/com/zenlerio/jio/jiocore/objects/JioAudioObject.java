/*
 * Exposes audio metadata for one media item, passing the fixed value 12 to JioMediaObject and
 * reading audio.* keys from the inherited store.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioAudioObject extends JioMediaObject
{

  public JioAudioObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 12);
  }

  /**
   * getAlbum and getAudioAlbum read the same audio.album key, so they always agree.
   */
  public String getAlbum() {
    return getString("audio.album");
  }

  public String getAudioAlbum() {
    return getString("audio.album");
  }

  public String getAlbumId() {
    return getString("audio.album.id");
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

  public int getDuration() {
    return getInt("audio.duration", 0);
  }

  public boolean isAlarm() {
    return getBoolean("audio.alarm", false);
  }

  /**
   * Passes true as the default, while the other audio flags here pass false.
   */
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

  public String getTrack() {
    return getString("audio.track");
  }

  public String getYear() {
    return getString("audio.year");
  }
}
