/*
 * Feeds an auto image slider: callers append SliderItem pages with addItem, the slider asks
 * getCount for the page count, and each holder's views are inflated once and then bound by
 * position to the item's description text and to an image that Glide fetches from the item's URL
 * into the holder's ImageView.
 */
package com.elmero.melkyabikaraj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

/** Pages of the detail screen's SliderView: each shows its image (through Glide) and description. */
public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {
    private final Context context;
    /**
     * Pages in display order: position p in onBindViewHolder reads index p, so this list must stay
     * in step with what getCount reports.
     */
    private final List<SliderItem> mSliderItems = new ArrayList<>();

    public SliderAdapter(Context context) {
        this.context = context;
    }

    public void addItem(SliderItem sliderItem) {
        mSliderItems.add(sliderItem);
        // Tells the slider the page count changed, once for every appended item.
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, parent, false);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, int position) {
        SliderItem sliderItem = mSliderItems.get(position);
        viewHolder.textViewDescription.setText(sliderItem.getDescription());
        // Glide loads asynchronously into the reused ImageView, replacing whatever an earlier
        // position had requested for it.
        Glide.with(context).load(sliderItem.getImageUrl()).into(viewHolder.imageViewBackground);
    }

    @Override
    public int getCount() {
        return mSliderItems.size();
    }

    static class SliderAdapterVH extends SliderViewAdapter.ViewHolder {
        ImageView imageViewBackground;
        TextView textViewDescription;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
        }
    }
}
