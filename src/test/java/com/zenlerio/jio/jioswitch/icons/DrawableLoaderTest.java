package com.zenlerio.jio.jioswitch.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableLoaderTest {

    @Test
    public void anIconDefinitionIsDrawnAsItsGlyphInItsColourAndSize() {
        Context context = RuntimeEnvironment.getApplication();
        TypefaceHolder.loadFromAsset(context.getAssets(), "fonts/JioSwitch.ttf");
        DrawableLoader icon = DrawableLoader.load(context, R.xml.ic_back);
        int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
        assertEquals(size, icon.getIntrinsicWidth());

        StringBuilder drawn = new StringBuilder();
        icon.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                assertSame(TypefaceHolder.getTypeface(), paint.getTypeface());
                drawn.append(text).append(' ').append(Integer.toHexString(paint.getColor())).append(' ').append(paint.getTextSize());
            }
        });
        assertEquals("\u2190 ff424242 " + (float) size, drawn.toString());
    }
}
