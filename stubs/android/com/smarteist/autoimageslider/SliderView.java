// Small replacement for SliderView of the smarteist autoimageslider library (not served by any registry
// here): shows the adapter's current page and, once startAutoCycle() is called, moves to the next page
// every scrollTimeInSec seconds while the view is attached to a window. No indicator and no page
// transformation are drawn.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SliderView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SliderViewAdapter adapter;
    private SliderViewAdapter.ViewHolder holder;
    private int position = 0;
    private int scrollTimeInSec = 2;
    private boolean autoCycle = false;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (adapter != null && adapter.getCount() > 0) {
                position = (position + 1) % adapter.getCount();
                bind();
            }
            handler.postDelayed(this, scrollTimeInSec * 1000L);
        }
    };

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderAdapter(SliderViewAdapter sliderAdapter) {
        adapter = sliderAdapter;
        holder = null;
        position = 0;
        removeAllViews();
        adapter.setObserver(this::bind);
        bind();
    }

    private void bind() {
        if (adapter.getCount() == 0) {
            removeAllViews();
            holder = null;
            return;
        }
        if (position >= adapter.getCount()) position = 0;
        if (holder == null) {
            holder = adapter.onCreateViewHolder(this);
            addView(holder.itemView);
        }
        adapter.onBindViewHolder(holder, position);
    }

    public void setIndicatorAnimation(IndicatorAnimationType animation) {
        // no indicator is drawn in this replacement
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        // pages are switched without a transformation in this replacement
    }

    public void setScrollTimeInSec(int time) {
        scrollTimeInSec = time;
    }

    public void startAutoCycle() {
        autoCycle = true;
        handler.removeCallbacks(cycle);
        if (isAttachedToWindow()) handler.postDelayed(cycle, scrollTimeInSec * 1000L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycle) startAutoCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }
}
