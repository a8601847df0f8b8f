/*
 * Plain holder for one slider page: a description and an image URL, both null until set, read by
 * SliderAdapter when binding.
 */
package com.elmero.melkyabikaraj;

/** One page of the detail screen's image slider. */
public class SliderItem {
    private String description;
    private String imageUrl;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
