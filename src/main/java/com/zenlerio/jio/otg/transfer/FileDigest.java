/*
 * Holds a file id and a digest as a hex string, and converts between raw bytes, a Java object and
 * JSON. toJson nests the fields under "DIGEST" and always labels the algorithm MD5. The JSON
 * constructor reads FILEID and VALUE directly from the object it is given, so callers pass the
 * inner object.
 */
package com.zenlerio.jio.otg.transfer;

import java.io.Serializable;

import com.zenlerio.jio.otg.DebugLogger;
import com.zenlerio.jio.otg.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDigest implements Serializable
{
  private final static DebugLogger log = DebugLogger.getInstance();

  private final String fileId;

  private final String value;

  public FileDigest(String fileId, byte[] value)
  {
    this.fileId = fileId;
    this.value = Utils.toHex(value);
  }

  public String getFileId()
  {
    return fileId;
  }

  public String getValue()
  {
    return value;
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();

    try {
      JSONObject digest = new JSONObject();
      digest.put("FILEID", fileId);
      digest.put("VALUE", value);
      digest.put("ALGORITHM", "MD5");
      json.put("DIGEST", digest);
    } catch (JSONException e) {
      // On a JSON error the fields are logged and the returned object may be empty or partial.
      log.error("FileDigest", "toJSONObject: " + e.toString());
      log.error("FileDigest", "toJSONObject: mFileId " + fileId);
      log.error("FileDigest", "toJSONObject: mValue " + value);
      log.error("FileDigest", "toJSONObject: algorithm MD5");
    }
    return json;
  }

  @Override
  public String toString()
  {
    return "file id: " + fileId + ", value: " + value
        + ", algorithm: MD5";
  }

  public FileDigest(JSONObject jsonObject)
  {
    this.fileId = Utils.getStringFromJSON(jsonObject, "FILEID");
    this.value = Utils.getStringFromJSON(jsonObject, "VALUE");
  }
}
