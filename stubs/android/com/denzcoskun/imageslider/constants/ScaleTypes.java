// Small replacement for ScaleTypes of the denzcoskun ImageSlideshow library (not served by any registry
// here): how a slide's image is scaled. Only the value the app uses.
package com.denzcoskun.imageslider.constants;

import android.widget.ImageView;

public enum ScaleTypes {
    CENTER_INSIDE(ImageView.ScaleType.CENTER_INSIDE);

    final ImageView.ScaleType scaleType;

    ScaleTypes(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }
}
