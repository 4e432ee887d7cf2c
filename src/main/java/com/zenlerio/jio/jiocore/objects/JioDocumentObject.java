/*
 * Marks a document as media with the fixed value 7, adding nothing to JioMediaObject.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioDocumentObject extends JioMediaObject
{

  public JioDocumentObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 7);
  }
}
