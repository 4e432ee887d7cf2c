/*
 * Loads typefaces from the app assets at fonts/<name>.ttf and keeps them in a static table keyed
 * by font name, so each font file is read at most once while it loads successfully. A failed load
 * is logged and returns null, caching nothing, so the next call tries again.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.Hashtable;

public class FontCache
{
  private static final FileLogger logger = FileLogger.getInstance();
  public static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
  
  public static Typeface loadTypeface(String fontName, Context context)
  {
    Typeface typeface = typefaceCache.get(fontName);
    if (typeface == null) {
      try
      {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
      }
      catch (Exception exception)
      {
        logger.error("FontCache", "get(" + fontName + "," + context + ") problem: " + exception.toString());
        return null;
      }
      typefaceCache.put(fontName, typeface);
    }
    return typeface;
  }
}
