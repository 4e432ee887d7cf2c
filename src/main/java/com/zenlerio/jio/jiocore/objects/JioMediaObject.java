/*
 * Base for media items that pass their own fixed value up to JioTransferObject and read shared
 * media.* and album.name keys, all as strings.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioMediaObject extends JioTransferObject
{
  private boolean available = true;

  public JioMediaObject(JSONObject paramJSONObject, int paramInt)
  {
    super(paramJSONObject, paramInt);
  }

  /**
   * Id, path, album name and file name are final; title, display name, MIME type, size and dates
   * can be remapped by subclasses.
   */
  public final String getMediaId() {
    return getString("media.id");
  }

  public final String getFilePath() {
    return getString("media.filepath");
  }

  public final String getAlbumName() {
    return getString("album.name");
  }

  public final String getFileName() {
    return getString("media.filename");
  }

  public String getTitle() {
    return getString("media.title");
  }

  public String getDisplayName() {
    return getString("media.displayname");
  }

  public String getMimeType() {
    return getString("media.mimetype");
  }

  public String getSize() {
    return getString("media.size");
  }

  public String getDateAdded() {
    return getString("media.date.added");
  }

  public String getDateModified() {
    return getString("media.date.modified");
  }
}
