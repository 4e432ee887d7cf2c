/*
 * Media record that reads its date added from file.date.added rather than the media.date.added key
 * of MediaObject.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class FileObject extends MediaObject {

	FileObject() {
		super(null, 7);
	}

	public FileObject(JSONObject json) {
		super(json, 7);
	}


    @Override
    public String getDateAdded() {
        return getString("file.date.added");
    }
}
