/*
 * Holds a fixed, ordered array of ten RGB colors made with Color.rgb, shared statically from a
 * class that cannot be instantiated directly.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.graphics.Color;

public abstract class ColorPalette {
  public static final Integer[] COLORS = {
    Color.rgb(244, 66, 66),
    Color.rgb(247, 171, 32),
    Color.rgb(133, 198, 65),
    Color.rgb(91, 193, 180),
    Color.rgb(19, 58, 183),
    Color.rgb(3, 0, 127),
    Color.rgb(170, 0, 35),
    Color.rgb(217, 0, 141),
    Color.rgb(255, 103, 0),
    Color.rgb(251, 210, 29)
  };
}
