/*
 * Describes one transferable app as key/value data kept by JioTransferObject, built from JSON with
 * the fixed value 11 or from a Parcel via CREATOR. Getters read store keys with per-key defaults,
 * and setters write back to the same store; setState also raises a local change flag that lives
 * outside the store. The icon is decoded lazily from Base64 text and cached. Ordering uses
 * sortingSeq first and appSortingSeq as the tie-breaker, and isSupported gates on the OS name and
 * minimum SDK level.
 */
package com.zenlerio.jio.jiocore.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.Date;

import com.zenlerio.jio.jiocore.support.FileLogger;

import org.json.JSONObject;

public class JioAppObject extends JioTransferObject
  implements Comparable
{
  private static final FileLogger logger = FileLogger.getInstance();
  private Bitmap icon;
  /**
   * Raised by setState only when the new value differs from the stored one; nothing in this class
   * clears it.
   */
  private boolean stateChanged = false;

  protected JioAppObject(Parcel paramParcel)
  {
    super(paramParcel);
  }

  public JioAppObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 11);
  }

  public static final Parcelable.Creator<JioAppObject> CREATOR = new Parcelable.Creator<JioAppObject>()
  {
    @Override
    public JioAppObject createFromParcel(Parcel paramParcel)
    {
      return new JioAppObject(paramParcel);
    }

    @Override
    public JioAppObject[] newArray(int paramInt)
    {
      return new JioAppObject[paramInt];
    }
  };

  public int getState() {
    return getInt("key.app.state", 0);
  }

  public void setState(int paramInt) {
    if (paramInt != getState())
      this.stateChanged = true;
    putInt("key.app.state", paramInt);
  }

  public void setFilePath(String paramString) {
    putString("key.app.filepath", paramString);
  }

  public boolean isStateChanged()
  {
    return this.stateChanged;
  }

  public int getCategoryId() {
    return getInt("categoryId", -1);
  }

  public String getCategoryName() {
    return getString("categoryName");
  }

  public int getSortingSeq() {
    return getInt("sortingSeq", -1);
  }

  public void setAppSortingSeq(int paramInt) {
    putInt("appSortingSeq", paramInt);
  }

  public int getAppSortingSeq() {
    return getInt("appSortingSeq", -1);
  }

  public String getAppId() {
    return getString("appId");
  }

  public String getAppName() {
    return getString("appName");
  }

  public String getFileName() {
    String str = getString("key.app.filename");
    // A missing file name falls back to the package name, so package com.example.x yields
    // com.example.x.apk.
    return str == null ? getAppPackage() + ".apk" : str;
  }

  public long getFileSize() {
    return getLong("appFileSize", 0L);
  }

  public String getFilePath() {
    return getString("key.app.filepath");
  }

  public String getAppPackage() {
    return getString("appPackage");
  }

  public String getAppLogo() {
    return getString("appLogo");
  }

  public String getAppFile() {
    return getString("appFile");
  }

  public boolean isDeleted() {
    return getBoolean("deleted", false);
  }

  /**
   * Decodes key.app.icon once and caches the Bitmap; an absent or empty string, or a failed
   * decode, leaves icon null so the next call tries again.
   */
  public Bitmap getIcon() {
    if (this.icon == null) {
      String str = getString("key.app.icon");
      if ((str != null) && (str.length() > 0)) {
        byte[] arrayOfByte = Base64.decode(str, Base64.NO_WRAP);
        this.icon = BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
      }
    }
    return this.icon;
  }

  @Override
  public int compareTo(Object paramObject)
  {
    // Any argument that is not a JioAppObject fails the cast with ClassCastException.
    return compareBySequence((JioAppObject)paramObject);
  }

  /**
   * Missing sequences stay -1, so unsequenced apps sort before sequenced ones; e.g. sortingSeq 2
   * vs 5 gives -3, while equal sortingSeq 3 with appSortingSeq 4 vs 1 gives 3.
   */
  public int compareBySequence(JioAppObject paramJioAppObject)
  {
    int i = -1;
    int j = -1;
    int k = -1;
    if (getSortingSeq() != -1) {
      i = getSortingSeq();
    }
    if (getAppSortingSeq() != -1) {
      j = getAppSortingSeq();
    }
    if (paramJioAppObject.getSortingSeq() != -1) {
      k = paramJioAppObject.getSortingSeq();
    }
    int m = -1;
    if (paramJioAppObject.getAppSortingSeq() != -1) {
      m = paramJioAppObject.getAppSortingSeq();
    }
    int n;
    if (i == k)
      n = j - m;
    else
      n = i - k;
    return n;
  }

  public void resetAppSortingSeq() {
    // Stores 1, not the -1 default that getAppSortingSeq passes.
    putInt("appSortingSeq", 1);
  }

  @Override
  public String toString() {
    return getJsonString();
  }

  public boolean isNewerThan(JioAppObject paramJioAppObject) {
    Date localDate1 = paramJioAppObject.getDate("updateDate");
    Date localDate2 = getDate("updateDate");
    // True only when this app's updateDate is strictly later; equal dates give false.
    return localDate2.after(localDate1);
  }

  /**
   * An absent OS name, or one other than android in any case, gives false; android with no
   * majorVersion gives true; otherwise true only when majorVersion is at most
   * Build.VERSION.SDK_INT, e.g. 21 on SDK 19 gives false.
   */
  public boolean isSupported()
  {
    String str = getString("appOSName");
    if (str == null) {
      logger.debug("JioAppObject", "isSupported() we don't know the OS name - so no");
      return false;
    }
    int j;
    if (str.equalsIgnoreCase("android")) {
      String str2 = getString("majorVersion");
      if (str2 == null) {
        logger.debug("JioAppObject", "isSupported() we don't know the SDK min version (majorVersion) - so assume yes");
        return true;
      }
      // An unparsable majorVersion stays -1, which is below any SDK_INT, so such apps count as
      // supported.
      j = -1;
      try {
        j = Integer.parseInt(str2);
      }
      catch (NumberFormatException localNumberFormatException)
      {
        // an unparsable version is treated as -1
      }
      if (j <= Build.VERSION.SDK_INT)
        return true;
    }
    return false;
  }

  public String getInstaller() {
    return getString("key.app.installer");
  }
}
