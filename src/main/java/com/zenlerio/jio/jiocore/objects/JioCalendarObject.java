/*
 * Reads one calendar's naming and owning-account fields, each a plain string lookup; the JSON
 * constructor passes the fixed value 20 to JioTransferObject.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioCalendarObject extends JioTransferObject
{

  public JioCalendarObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 20);
  }

  public String getDisplayName() {
    return getString("displayName");
  }

  public String getAccountName() {
    return getString("accountName");
  }

  public String getAccountType() {
    return getString("accountType");
  }

  public String getName() {
    return getString("name");
  }

  public String getOwnerAccount() {
    return getString("ownerAccount");
  }
}
