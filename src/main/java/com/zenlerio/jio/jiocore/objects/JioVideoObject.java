/*
 * Gives a typed, read-only view of a video item's JSON. It passes data type 14 to JioMediaObject
 * and reads every field under a "video." key through the inherited getters. The string accessors
 * return null for keys that are absent, getDuration falls back to 0 and isPrivate falls back to
 * false. Nothing here writes to the JSON, so these values come only from the JSONObject given to
 * the constructor.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioVideoObject extends JioMediaObject {
    public JioVideoObject(JSONObject json) {
        super(json, 14);
    }

    public String getAlbum() {
        return getString("video.album");
    }

    public String getArtist() {
        return getString("video.artist");
    }

    public String getBookmark() {
        return getString("video.bookmark");
    }

    public String getBucketDisplayName() {
        return getString("video.bucket.displayname");
    }

    public String getCategory() {
        return getString("video.category");
    }

    public String getDateTaken() {
        return getString("video.date.taken");
    }

    public String getDescription() {
        return getString("video.description");
    }

    /**
     * The duration text is parsed as an int through getInt; no unit conversion is applied.
     */
    public int getDuration() {
        return getInt("video.duration", 0);
    }

    public String getLanguage() {
        return getString("video.language");
    }

    public String getLatitude() {
        return getString("video.latitude");
    }

    public String getLongitude() {
        return getString("video.longitude");
    }

    public String getMiniThumbMagic() {
        return getString("video.miniThumbMagic");
    }

    public String getResolution() {
        return getString("video.resolution");
    }

    public String getSortOrder() {
        return getString("video.sort_order");
    }

    public String getTags() {
        return getString("video.tags");
    }

    public boolean isPrivate() {
        return getBoolean("video.isPrivate", false);
    }

}
