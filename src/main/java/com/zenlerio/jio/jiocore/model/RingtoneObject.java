/*
 * Media record whose title, display name, mime type and size come from ringtone.* keys. The final
 * file name, path, album and id getters of MediaObject still read the media keys.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class RingtoneObject extends MediaObject {

    public RingtoneObject(JSONObject json) {
        super(json, 4);
    }

    public String getUri() { return getString("ringtone.uri"); }

    @Override
    public String getTitle() { return getString("ringtone.title"); }

    @Override
    public String getDisplayName() { return getString("ringtone.displayname"); }

    @Override
    public String getMimeType() { return getString("ringtone.mimetype"); }

    @Override
    public String getSize() { return getString("ringtone.size"); }
}
