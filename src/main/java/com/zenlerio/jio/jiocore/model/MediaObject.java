/*
 * Base for media records: it forwards the JSON and the messageId number to JioTransferObject and
 * reads shared media.* keys. Date added, date modified, mime type, title, size and display name
 * can be overridden, as FileObject and RingtoneObject do. File name, file path, album name and
 * media id are final.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class MediaObject extends JioTransferObject {

	public MediaObject(JSONObject json, int messageId) {
		super(json, messageId);
	}

	public String getDateAdded() {
		return getString("media.date.added");
	}


    public final String getFileName() {
        return getString("media.filename");
    }

    public String getDateModified() {
        return getString("media.date.modified");
    }

    public String getMimeType() {
        return getString("media.mimetype");
    }

    public final String getFilePath() {
        return getString("media.filepath");
    }

    public String getTitle() {
        return getString("media.title");
    }

    public String getSize() {
        return getString("media.size");
    }

    public String getDisplayName() {
        return getString("media.displayname");
    }

    public final String getAlbumName() { return getString("album.name"); }

    public final String getMediaId() { return getString("media.id"); }




}
