// Small replacement for ImageSlider of the denzcoskun ImageSlideshow library (not served by any registry
// here): shows one slide at a time, its image loaded with Glide; a tap moves to the next slide.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends FrameLayout {
    private final ImageView imageView;
    private List<SlideModel> slides = new ArrayList<>();
    private int position = 0;

    public ImageSlider(Context context) {
        this(context, null);
    }

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(v -> {
            if (slides.size() > 0) show((position + 1) % slides.size());
        });
    }

    public void setImageList(List<SlideModel> imageList) {
        slides = imageList;
        if (slides.size() > 0) show(0);
    }

    private void show(int index) {
        position = index;
        SlideModel slide = slides.get(index);
        imageView.setScaleType(slide.getScaleType().getScaleType());
        Glide.with(getContext()).load(slide.getImageUrl()).into(imageView);
    }
}
