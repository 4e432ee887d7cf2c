/*
 * Fixed tables for media handling: file-extension lists, content-column name lists, label strings
 * for contact data, and instant-messaging protocol names. One lookup turns a protocol name into
 * its position in the protocol table.
 */
package com.zenlerio.jio.jiocore;

public class ContentConstants {
    public static final String[] apkExtensions = new String[]{".apk"};
    /**
     * Audio, image, video and apk extensions carry a leading dot, so they can be matched as
     * file-name suffixes.
     */
    public static final String[] audioExtensions = new String[]{".mp3", ".wav", ".ogg", ".ota", ".acc", ".m4a", ".mpeg"};
    public static final String[] audioProjection = new String[]{"_id", "title", "_display_name", "_data", "mime_type", "_size", "date_added", "date_modified", "album", "album_id", "album_key", "artist", "artist_id", "bookmark", "composer", "duration", "title_key", "track", "year", "is_alarm", "is_music", "is_notification", "is_podcast", "is_ringtone"};
    public static final String[] dateLabels = new String[]{"Custom", "Anniversary", "Other", "Birthday"};
    /**
     * Unlike the other extension arrays, these entries have no leading dot, so a suffix match
     * succeeds on any name that merely ends in those letters.
     */
    public static final String[] documentExtensions = new String[]{"pdf", "xls", "doc", "txt", "csv", "ppt", "xlsx", "pptx"};
    /**
     * Projection arrays name columns to request from a content query; their order sets the column
     * indexes of the result.
     */
    public static final String[] fileProjection = new String[]{"_data", "_display_name", "title", "mime_type", "_size"};
    public static final String[] idNameProjection = new String[]{"_id", "name"};
    public static final String[] imProtocols = new String[]{"AIM", "MSN", "Yahoo", "Skype", "QQ", "Google Talk", "ICQ", "Jabber", "Netmeeting"};
    public static final String[] imageExtensions = new String[]{".jpg", ".png", ".bmp", ".gif", ".webp"};
    public static final String[] imageProjection = new String[]{"title", "_display_name", "_data", "mime_type", "_size", "date_added", "date_modified", "bucket_display_name", "bucket_id", "datetaken", "bucket_display_name", "description", "isprivate", "latitude", "longitude", "mini_thumb_magic", "orientation", "picasa_id"};
    public static final String[] mediaProjection = new String[]{"_id", "title", "_display_name", "_data", "mime_type", "_size", "date_added", "date_modified", "parent", "height", "width", "media_type"};
    public static final String[] nameLabels = new String[]{"Custom", "Default", "Other", "Maiden Name", "Short Name", "Initials"};
    public static final String[] relationLabels = new String[]{"Custom", "Assistant", "Brother", "Child", "Domestic Partner", "Father", "Friend", "Manager", "Mother", "Parent", "Partner", "Referred by", "Relative", "Sister", "Spouse"};
    public static final String[] urlLabels = new String[]{"Custom", "Homepage", "Blog", "Profile", "Home", "Work", "FTP", "Other"};
    public static final String[] videoExtensions = new String[]{".mp4", ".3gp", ".mkv", ".webm", ".mov", ".avi", ".flv", ".wmv"};
    public static final String[] videoProjection = new String[]{"title", "_display_name", "_data", "mime_type", "_size", "date_added", "date_modified", "duration", "artist", "album", "bookmark", "title", "bucket_display_name", "bucket_id", "category", "datetaken", "description", "isprivate", "language", "latitude", "longitude", "mini_thumb_magic", "resolution", "tags"};

    /**
     * Runs a linear, case-sensitive search and returns the first matching index, or -1 if there is
     * none: "Skype" gives 3 and "skype" gives -1. A null protocol throws NullPointerException,
     * because equals is called on it.
     */
    public static int indexOfImProtocol(String protocol) {
        for (int i = 0; i < imProtocols.length; i++) {
            if (protocol.equals(imProtocols[i])) {
                return i;
            }
        }
        return -1;
    }
}
