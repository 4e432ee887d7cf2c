/*
 * Reads photo metadata from a JSON-backed media object, with both constructors passing code 13 to
 * the superclass and the no-arg form passing null JSON. Each getter reads one fixed "photo." key
 * as a string; isPrivatePhoto reads a boolean and passes false as its default.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class PhotoInfo extends MediaObject {
    public PhotoInfo() {
        super(null, 13);
    }

    public PhotoInfo(JSONObject json) {
        super(json, 13);
    }

    public String getPicasaId() {
        return getString("photo.picasa.id");
    }

    public boolean isPrivatePhoto() {
        return getBoolean("photo.private", false);
    }

    public String getDateTaken() {
        return getString("photo.date.taken");
    }

    public String getSortOrder() {
        return getString("photo.sortorder");
    }

    public String getDescription() {
        return getString("photo.description");
    }

    public String getLatitude() {
        return getString("photo.latitude");
    }

    public String getLongitude() {
        return getString("photo.longitude");
    }

    public String getMinithumbMagic() {
        return getString("photo.minithumb.magic");
    }

    public String getOrientation() {
        return getString("photo.orientation");
    }
}
