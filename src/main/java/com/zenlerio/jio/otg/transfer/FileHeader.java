/*
 * Describes one file offered for transfer: a path, its size, a start byte for resuming and an id.
 * The path constructor reads the size from disk and clamps the start byte against it. The JSON
 * constructor takes all four values as sent, without checks. isFilePresent relies on the -1 size
 * that marks a missing file.
 */
package com.zenlerio.jio.otg.transfer;

import android.util.Log;

import java.io.File;
import java.io.Serializable;

import com.zenlerio.jio.otg.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileHeader implements Serializable
{
  private final String id;

  private final String path;

  private final long size;

  private final long startByte;

  public FileHeader(String path, long startByte)
  {
    this.path = path;
    // size must be set before clampStartByte runs, since the clamp compares against it.
    this.size = sizeOfPath(path);
    this.startByte = clampStartByte(startByte);
    // hashCode is not overridden here, so the id comes from Object's identity hash and is tied to
    // this instance rather than to the path.
    this.id = String.valueOf(this.hashCode());
  }

  public String getId()
  {
    return id;
  }

  public String getPath()
  {
    return path;
  }

  public long getSize()
  {
    return size;
  }

  public long getStartByte()
  {
    return startByte;
  }

  public boolean isFilePresent()
  {
    return this.size != -1L;
  }

  /**
   * As opposed to {@link #FileHeader(JSONObject)}.
   */
  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();

    try {
      JSONObject file = new JSONObject();
      file.put("ID", id);
      file.put("START", startByte);
      file.put("SIZE", size);
      file.put("PATH", path);
      json.put("FILE", file);
    } catch (JSONException e) {
      Log.e("FileHeader", "toJSONObject: " + e.toString());
      Log.e("FileHeader", "toJSONObject: mId " + id);
      Log.e("FileHeader", "toJSONObject: mStartByte " + startByte);
      Log.e("FileHeader", "toJSONObject: mSize " + size);
      Log.e("FileHeader", "toJSONObject: mPath " + path);
    }
    return json;
  }

  @Override
  public String toString()
  {
    return "id: "
        + id
        + ", path: "
        + path
        + ", start: "
        + startByte
        + ", size: "
        + size;
  }

  /**
   * @return file size if the file exists, -1 otherwise
   */
  private long sizeOfPath(String path)
  {
    long size;

    if (path != null) {
      File file = new File(path);
      size = file.exists() ? file.length() : -1L;
    } else {
      size = -1L;
    }
    return size;
  }

  /**
   * @return start value if valid, 0 if it is out of range
   */
  private long clampStartByte(long startByte)
  {
    // For a 100-byte file, a start of 50 stays 50 while 150 or -1 become 0. For a missing file the
    // size is -1, so every start becomes 0.
    if (startByte < 0 || startByte > size) {
      startByte = 0;
    }
    return startByte;
  }

  /**
   * As opposed to {@link #toJson}.
   */
  public FileHeader(JSONObject jsonObject)
  {
    this.path = Utils.getStringFromJSON(jsonObject, "PATH");
    this.startByte = Utils.getLongFromJSON(jsonObject, "START");
    this.size = Utils.getLongFromJSON(jsonObject, "SIZE");
    this.id = Utils.getStringFromJSON(jsonObject, "ID");
  }
}
