/*
 * Reads one contact group's fields, all as strings from group.* keys, including the visible flag,
 * which callers must parse themselves; the JSON constructor passes the fixed value 2.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioContactGroupObject extends JioTransferObject
{

  public JioContactGroupObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 2);
  }

  public String getId() {
    return getString("group.id");
  }

  public String getSourceId() {
    return getString("group.sourceid");
  }

  public String getTitle() {
    return getString("group.title");
  }

  public String getAccountName() {
    return getString("group.account.name");
  }

  public String getAccountType() {
    return getString("group.account.type");
  }

  public String getVisible() {
    return getString("group.visible");
  }

  public String getNotes() {
    return getString("group.notes");
  }
}
