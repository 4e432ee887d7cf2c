/*
 * Reminder record with the fixed value 5, adding no accessors of its own.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioReminderObject extends JioTransferObject
{

  public JioReminderObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 5);
  }
}
