/*
 * Holds one audio playlist built with the fixed value 30: its id, its name, and its members as the
 * raw JSONArray under audio.playlist.members, left for callers to interpret.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class JioAudioPlaylistObject extends JioTransferObject
{
  public JioAudioPlaylistObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 30);
  }

  public String getPlaylistId() {
    return getString("audio.playlist.id");
  }

  public String getPlaylistName() {
    return getString("audio.playlist.name");
  }

  public JSONArray getMembers() {
    return getJsonArray("audio.playlist.members");
  }
}
