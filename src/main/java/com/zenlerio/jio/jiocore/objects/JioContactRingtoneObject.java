/*
 * Describes a contact ringtone as media with the fixed value 4, reading its URI and metadata from
 * ringtone.* keys.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioContactRingtoneObject extends JioMediaObject
{

  public JioContactRingtoneObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 4);
  }

  public String getRingtoneUri() {
    return getString("ringtone.uri");
  }

  /**
   * These overrides redirect title, display name, MIME type and size to ringtone.* keys, so the
   * media.* keys read by JioMediaObject are ignored for ringtones.
   */
  @Override
  public String getTitle() {
    return getString("ringtone.title");
  }

  @Override
  public String getDisplayName() {
    return getString("ringtone.displayname");
  }

  @Override
  public String getMimeType() {
    return getString("ringtone.mimetype");
  }

  @Override
  public String getSize() {
    return getString("ringtone.size");
  }
}
