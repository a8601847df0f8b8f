// Small replacement for Watermark of the androidwm-light watermark library (not served by any registry
// here): the background image with the mark drawn onto it.
package com.watermark.androidwm_light;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class Watermark {
    private final Bitmap output;

    Watermark(Bitmap output) {
        this.output = output;
    }

    public void setToImageView(ImageView target) {
        target.setImageBitmap(output);
    }
}
