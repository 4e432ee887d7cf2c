/*
 * Glide bitmap transformation that crops the largest centred square from an image and paints it as
 * an anti-aliased circle. It takes the output bitmap from Glide's pool when one of the right size
 * is free. It returns that bitmap wrapped so the pool can reclaim it later.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class CropCircleTransformation implements com.bumptech.glide.load.Transformation<Bitmap>
{
  private com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool;
  
  public CropCircleTransformation(Context context)
  {
    this(com.bumptech.glide.Glide.get(context).getBitmapPool());
  }
  
  public CropCircleTransformation(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool)
  {
    this.bitmapPool = bitmapPool;
  }
  
  @Override
  public com.bumptech.glide.load.engine.Resource<Bitmap> transform(com.bumptech.glide.load.engine.Resource<Bitmap> resource, int outWidth, int outHeight)
  {
    Bitmap source = resource.get();
    // The square's side is the shorter dimension, and dx and dy are the offsets that centre it.
    // For example, a 400x300 source gives size 300, dx 50 and dy 0.
    int size = Math.min(source.getWidth(), source.getHeight());
    int dx = (source.getWidth() - size) / 2;
    int dy = (source.getHeight() - size) / 2;
    // The pool returns null when no matching bitmap is free, so a fresh one is allocated in that
    // case.
    Bitmap result = this.bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
    if (result == null) {
      result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }
    Canvas canvas = new Canvas(result);
    Paint paint = new Paint();
    BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    if ((dx != 0) || (dy != 0))
    {
      // center the square crop on the source bitmap
      Matrix matrix = new Matrix();
      // Shifting the shader by the negative offsets makes canvas pixel (0,0) sample source pixel
      // (dx,dy).
      matrix.setTranslate(-dx, -dy);
      shader.setLocalMatrix(matrix);
    }
    paint.setShader(shader);
    paint.setAntiAlias(true);
    float radius = size / 2.0F;
    // A circle of radius size/2 centred at (radius, radius) touches all four edges of the square.
    // Pixels outside it are not drawn.
    canvas.drawCircle(radius, radius, radius, paint);
    return com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(result, this.bitmapPool);
  }
  
  @Override
  public String getId()
  {
    // Glide uses this id in its cache keys, so every instance of this transformation shares cached
    // results.
    return "CropCircleTransformation()";
  }
}
