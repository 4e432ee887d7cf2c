package com.zenlerio.jio.jioswitch.icons;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Draws one glyph of the icon font held by TypefaceHolder, as an R.xml icon definition gives it:
 * {@code <icon glyph="&#x2190;" color="#FF424242" size="24" />}, size in dp. The bounds are set
 * to the size, so the drawable can go straight into setCompoundDrawables.
 */
public class DrawableLoader extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String glyph;
    private final float density;
    private int sizePx;

    private DrawableLoader(Context context, String glyph, int color, float size) {
        this.glyph = glyph;
        this.density = context.getResources().getDisplayMetrics().density;
        paint.setTypeface(TypefaceHolder.getTypeface());
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        setSize(size);
    }

    public static DrawableLoader load(Context context, int iconId) {
        String glyph = "";
        int color = Color.DKGRAY;
        float size = 24.0F;
        XmlResourceParser parser = context.getResources().getXml(iconId);
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("icon")) {
                    glyph = parser.getAttributeValue(null, "glyph");
                    color = Color.parseColor(parser.getAttributeValue(null, "color"));
                    size = Float.parseFloat(parser.getAttributeValue(null, "size"));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad icon definition " + iconId, e);
        } finally {
            parser.close();
        }
        return new DrawableLoader(context, glyph, color, size);
    }

    public static DrawableLoader create(Context context, int iconId) {
        return load(context, iconId);
    }

    public static DrawableLoader loadDrawable(Context context, int iconId) {
        return load(context, iconId);
    }

    public static DrawableLoader getDrawable(Context context, int iconId) {
        return load(context, iconId);
    }

    /**
     * Size in dp of the square the glyph fills.
     */
    public void setSize(float size) {
        sizePx = Math.round(size * density);
        setBounds(0, 0, sizePx, sizePx);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setTextSize(bounds.height());
        // The baseline is placed so that the glyph's ascent and descent sit centred in the bounds.
        float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(glyph, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return sizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return sizePx;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
