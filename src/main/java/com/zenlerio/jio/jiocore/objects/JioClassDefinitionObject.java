/*
 * Reads a class definition built with the fixed value 100: a label, a supported flag defaulting to
 * false, and a data type.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioClassDefinitionObject extends JioTransferObject
{

  public JioClassDefinitionObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 100);
  }

  public String getLabel() {
    return getString("class.data.label");
  }

  /**
   * Replaces the inherited data type with the class.data.type key, passing -1 as the default.
   */
  @Override
  public int getDataType() {
    return getInt("class.data.type", -1);
  }

  public boolean isSupported() {
    return getBoolean("class.data.supported", false);
  }
}
