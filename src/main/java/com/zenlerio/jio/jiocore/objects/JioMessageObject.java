/*
 * Reads one message built from JSON with the fixed value 8; most fields come back as stored
 * strings, including read, seen and status, while the two timestamps are parsed into boxed Longs.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioMessageObject extends JioTransferObject
{

  public JioMessageObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 8);
  }

  public String getBody() {
    return getString("bodyText");
  }

  /**
   * Absent gives -1; a non-numeric string throws NumberFormatException. getDateSent follows the
   * same rule on date_sent.
   */
  public Long getDate() {
    String str = getString("date");
    return str != null ? Long.valueOf(Long.parseLong(str)) : Long.valueOf(-1L);
  }

  public Long getDateSent() {
    String str = getString("date_sent");
    return str != null ? Long.valueOf(Long.parseLong(str)) : Long.valueOf(-1L);
  }

  public String getThreadId() {
    return getString("thread_id");
  }

  public String getRecipient() {
    return getString("receipient");
  }

  public String getPerson() {
    return getString("person");
  }

  public String getRead() {
    return getString("read");
  }

  public String getStatus() {
    return getString("status");
  }

  public String getType() {
    return getString("type");
  }

  public String getSubject() {
    return getString("subject");
  }

  public String getSeen() {
    return getString("seen");
  }

  public String getProtocol() {
    return getString("protocol");
  }
}
