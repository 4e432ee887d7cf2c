/*
 * Reads a playlist record: the id and name as strings, and the members as the JSONArray under
 * audio.playlist.members.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistObject extends JioTransferObject {


    public PlaylistObject(JSONObject json) {
        super(json, 30);
    }

    public String getPlaylistId() {
        return getString("audio.playlist.id");
    }

    public String getPlaylistName(){
        return getString("audio.playlist.name");
    }

    public JSONArray getPlaylistMembers(){
        return getJsonArray("audio.playlist.members");
    }
}
