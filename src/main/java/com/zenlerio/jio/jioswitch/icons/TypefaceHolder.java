/*
 * Holds one process-wide Typeface. loadFromAsset must run before getTypeface, which throws
 * IllegalStateException while none is loaded; a later load replaces the shared one.
 */
package com.zenlerio.jio.jioswitch.icons;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class TypefaceHolder {

    private static Typeface typeface;

    public static Typeface getTypeface() {
        if (typeface == null) {
            throw new IllegalStateException();
        }
        return typeface;
    }

    public static void loadFromAsset(AssetManager assetManager, String filename) {
        typeface = Typeface.createFromAsset(assetManager, filename);
    }

}
