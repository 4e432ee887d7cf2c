/*
 * Video-specific model, created with data type 14, that reads "video.*" keys through the getters
 * inherited from JioTransferObject. Absent values come back as null, 0 or false.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class VideoObject extends MediaObject {

    public VideoObject(JSONObject json) {
        super(json, 14);
    }

    /**
     * Passes a null JSON up, so every getter here returns its null, 0 or false fallback.
     */
    public VideoObject() {
        super(null, 14);
    }

    public int getVideoDuration() {
        return getInt("video.duration", 0);
    }

    public String getVideoLanguage() {
        return getString("video.language");
    }

    public String getVideoLatitude() {
        return getString("video.latitude");
    }

    public String getVideoLongitude() {
        return getString("video.longitude");
    }

    public String getMiniThumbMagic() {
        return getString("video.miniThumbMagic");
    }

    public String getSortOrder() {
        return getString("video.sort_order");
    }

    public String getTags() {
        return getString("video.tags");
    }

    /**
     * Read through getBoolean, so an integer 1 in the JSON also counts as private.
     */
    public boolean isPrivate() {
        return getBoolean("video.isPrivate", false);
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

}
