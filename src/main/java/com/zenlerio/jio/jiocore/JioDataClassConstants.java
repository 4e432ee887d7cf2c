/*
 * Holds contact label tables and the column lists and selection used for media queries. The
 * position of each label matters: lookupProtocol turns an IM protocol label into its index in
 * IM_PROTOCOL_LABELS, so that index serves as the protocol id. The projection arrays name the
 * columns to read for ringtones, audio, photos and videos.
 */
package com.zenlerio.jio.jiocore;

public class JioDataClassConstants {
	// contact label constants
	public static final String[] NICKNAME_TYPE_LABELS = {"Custom", "Default", "Other", "Maiden Name", "Short Name", "Initials"}; 
	public static final String[] RELATION_TYPE_LABELS = {"Custom", "Assistant", "Brother", "Child", "Domestic Partner", "Father", "Friend", "Manager", "Mother", "Parent", "Partner", "Referred by", "Relative", "Sister", "Spouse"};	
	public static final String[] EVENT_TYPE_LABELS = {"Custom", "Anniversary", "Other", "Birthday"};
	public static final String[] WEBSITE_TYPE_LABELS = {"Custom", "Homepage", "Blog", "Profile", "Home", "Work", "FTP", "Other"};
	/**
	 * lookupProtocol returns positions in this array, so reordering or inserting entries changes
	 * the ids returned for existing labels.
	 */
	public static final String[] IM_PROTOCOL_LABELS = {"AIM", "MSN", "Yahoo", "Skype", "QQ", "Google Talk", "ICQ", "Jabber", "Netmeeting"};
	
	/**
	 * The "DISTINCT _data" column works together with MEDIA_SIZE_SELECTION so that each file path
	 * is reported once.
	 */
	public static final String[] MEDIA_SIZE_PROJECTION = { "DISTINCT _data", "_display_name", "_size"};
	/**
	 * The parentheses are unbalanced on purpose. The string only forms valid SQL when the caller
	 * wraps the selection in a pair of parentheses, which gives "(_data IS NOT NULL) GROUP BY
	 * (_data)".
	 */
	public static final String MEDIA_SIZE_SELECTION = "_data IS NOT NULL) GROUP BY (_data";

	public static final String[] RINGTONE_PROJECTION = {
		"_data", 
		"_display_name",
		"title",
		"mime_type", 
		"_size"
	};
	
	public static final String[] AUDIO_PROJECTION = { 
		/* common */
		  "_id", 
		  "title",
		  "_display_name", 
		  "_data",
		  "mime_type", 
		  "_size", 
		  "date_added", 
		  "date_modified", 
		  "album",
		  "album_id",
		  "album_key",
		  "artist",
		  "artist_id",
		  "bookmark",
		  "composer",
		  "duration",
		  "title_key",
		  "track", 
		  "year",
		  "is_alarm", 
		  "is_music", 
		  "is_notification", 
		  "is_podcast", 
		  "is_ringtone" };
	
	public static final String[] PHOTO_PROJECTION = { 
		/* common */
		  "title",
		  "_display_name",
		  "_data", 
		  "mime_type", 
		  "_size", 
		  "date_added", 
		  "date_modified", 
		  "bucket_display_name",
		  "bucket_id",
		  "datetaken",
		  "bucket_display_name",
		  "description",
		  "isprivate",
		  "latitude",
		  "longitude",
		  "mini_thumb_magic",
		  "orientation",
		  "picasa_id"
	};
	

	public static final String[] VIDEO_PROJECTION = { 
		/* common */
		  "title",
		  "_display_name",
		  "_data", 
		  "mime_type", 
		  "_size", 
		  "date_added", 
		  "date_modified", 
		  "duration",
		  "artist",
		  "album",
		  "bookmark",
		  "title",
		  "bucket_display_name",
		  "bucket_id",
		  "category",
		  "datetaken",
		  "description",
		  "isprivate",
		  "language",
		  "latitude",
		  "longitude",
		  "mini_thumb_magic",
		  "resolution",
		  "tags"
	};
	
	/**
	 * Scans the labels in order and returns the index of the first exact, case-sensitive match, or
	 * -1 when none matches. For example, "Skype" gives 3 and "skype" gives -1. A null label throws
	 * NullPointerException, because equals is called on it.
	 */
	public static final int lookupProtocol(String label) {
		int protocolId = -1;
		for (int i = 0; i < IM_PROTOCOL_LABELS.length; i++) {
			if (label.equals(IM_PROTOCOL_LABELS[i])) {
				// we have a match
				protocolId = i;
				break;
			}
		}

		return protocolId;
	}
	
}
