// Small replacement for WatermarkBuilder of the androidwm-light watermark library (not served by any
// registry here): takes the ImageView's current image as the background (a drawable that is not a bitmap
// is first drawn into one; with no image, a blank bitmap of the view's size, or 100x100) and draws the
// loaded watermark image onto a copy of it.
package com.watermark.androidwm_light;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.watermark.androidwm_light.bean.WatermarkImage;

public class WatermarkBuilder {
    private final Bitmap background;
    private WatermarkImage watermarkImage;

    private WatermarkBuilder(Bitmap background) {
        this.background = background;
    }

    public static WatermarkBuilder create(Context context, ImageView imageView) {
        Drawable d = imageView.getDrawable();
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return new WatermarkBuilder(((BitmapDrawable) d).getBitmap());
        }
        int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth()
                : imageView.getWidth() > 0 ? imageView.getWidth() : 100;
        int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight()
                : imageView.getHeight() > 0 ? imageView.getHeight() : 100;
        Bitmap blank = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (d != null) {
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(blank));
        }
        return new WatermarkBuilder(blank);
    }

    public WatermarkBuilder loadWatermarkImage(WatermarkImage watermarkImage) {
        this.watermarkImage = watermarkImage;
        return this;
    }

    public Watermark getWatermark() {
        Bitmap out = background.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap mark = watermarkImage == null ? null : watermarkImage.getImage();
        if (mark != null && mark.getWidth() > 0) {
            float w = (float) (watermarkImage.getSize() * out.getWidth());
            float h = w * mark.getHeight() / mark.getWidth();
            float x = (float) (watermarkImage.getPositionX() * out.getWidth());
            float y = (float) (watermarkImage.getPositionY() * out.getHeight());
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(watermarkImage.getAlpha());
            new Canvas(out).drawBitmap(mark, null, new RectF(x, y, x + w, y + h), paint);
        }
        return new Watermark(out);
    }
}
