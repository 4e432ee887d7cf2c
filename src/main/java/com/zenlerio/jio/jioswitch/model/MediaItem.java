/*
 * Describes one media file by category, file name, title and directory, keeping its content Uri as
 * a string that getUri parses again on each call.
 */
package com.zenlerio.jio.jioswitch.model;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;

public class MediaItem implements Serializable {
	public int category;
	public String fileName;
	public String title;
	public String directory;
	private String uriString;

	public MediaItem(int category, String fileName, String title, String directory, Uri uri) {
		super();
		this.category = category;
		this.fileName = fileName;
		this.title = title;
		this.directory = directory;
		// uri must be non-null; only its string form is stored.
		this.uriString = uri.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (! (o instanceof MediaItem)) return false;
		MediaItem other = (MediaItem) o;
		boolean rcode = sameOrBothNull(this.fileName, other.fileName)
				&& sameOrBothNull(this.title, other.title)
				&& sameOrBothNull(this.directory, other.directory);
		return rcode;
	}
	/**
	 * True when both are null or equal; a null s1 with a non-null s2 gives false.
	 */
	private boolean sameOrBothNull(String s1, String s2) {
		if (s1 == null && s2 == null) return true;
		boolean rcode = s1 != null && s1.equals(s2);
		return rcode;
	}
	/**
	 * Resolves directory/fileName under the external storage root; e.g. directory "DCIM" with
	 * "a.jpg" checks <root>/DCIM/a.jpg, and the file must also be readable.
	 */
	public boolean exists() {
		File file = new File(directory, fileName);
		File externalStorage = Environment.getExternalStorageDirectory();
		File fullFile = new File(externalStorage, file.getPath());
		return (fullFile.exists() && fullFile.canRead());
	}
	public Uri getUri() {
		return Uri.parse(uriString);
	}
	@Override
	public String toString() {
		// Null fields print as "-".
		String rcode = "<" + category + ",";
		rcode += (fileName == null ? "-" : fileName) + ",";
		rcode += (title == null ? "-" : title) + ",";
		rcode += (directory == null ? "-" : directory) + ",";
		rcode += (uriString == null ? "-" : uriString) + ">";
		return rcode;
	}
}
