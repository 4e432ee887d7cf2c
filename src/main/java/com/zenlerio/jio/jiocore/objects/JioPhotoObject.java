/*
 * Reads photo metadata as media with the fixed value 13; location, orientation and date values
 * come back as stored strings, and the album image is decoded from Base64.
 */
package com.zenlerio.jio.jiocore.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

public class JioPhotoObject extends JioMediaObject
{

  public JioPhotoObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 13);
  }

  /**
   * No caching: each call decodes album.image again, and an absent string gives null.
   */
  public Bitmap getAlbumImage() {
    Bitmap localBitmap = null;
    String str = getString("album.image");
    if (str != null) {
      byte[] arrayOfByte = Base64.decode(str, Base64.NO_WRAP);
      localBitmap = BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
    }
    return localBitmap;
  }

  public String getDateTaken() {
    return getString("photo.date.taken");
  }

  public String getDescription() {
    return getString("photo.description");
  }

  public boolean isPrivate() {
    return getBoolean("photo.private", false);
  }

  public String getLatitude() {
    return getString("photo.latitude");
  }

  public String getLongitude() {
    return getString("photo.longitude");
  }

  public String getMinithumbMagic() {
    return getString("photo.minithumb.magic");
  }

  public String getOrientation() {
    return getString("photo.orientation");
  }

  public String getPicasaId() {
    return getString("photo.picasa.id");
  }
}
