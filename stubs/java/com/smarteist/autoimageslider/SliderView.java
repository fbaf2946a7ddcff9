// Stand-in for the autoimageslider library, which no registry serves: only what the app calls.
// It shows one slide at a time, cycles through them on a timer and draws a dot for each slide;
// a tap on the lower strip reports the dot under it to the click listener.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController;

public class SliderView extends FrameLayout {
    private SliderViewAdapter adapter;
    private SliderViewAdapter.ViewHolder holder;
    private int position;
    private int selectedColor = 0xFFFFFFFF;
    private int unselectedColor = 0xFF888888;
    private int scrollTimeInSec = 2;
    private boolean autoCycle;
    private int direction;
    private DrawController.ClickListener clickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 0) setCurrentPagePosition((position + (direction == 1 ? count - 1 : 1)) % count);
            if (autoCycle) handler.postDelayed(this, scrollTimeInSec * 1000L);
        }
    };

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setSliderAdapter(SliderViewAdapter adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        showPage();
    }

    public void setIndicatorAnimation(IndicatorAnimationType type) {
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    public void setAutoCycleDirection(int direction) {
        this.direction = direction;
    }

    public void setIndicatorSelectedColor(int color) {
        selectedColor = color;
    }

    public void setIndicatorUnselectedColor(int color) {
        unselectedColor = color;
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
    }

    public void startAutoCycle() {
        handler.removeCallbacks(cycle);
        if (autoCycle) handler.postDelayed(cycle, scrollTimeInSec * 1000L);
    }

    public void setOnIndicatorClickListener(DrawController.ClickListener listener) {
        clickListener = listener;
    }

    public void setCurrentPagePosition(int position) {
        this.position = position;
        showPage();
    }

    public int getCurrentPagePosition() {
        return position;
    }

    @SuppressWarnings("unchecked")
    void showPage() {
        int count = adapter.getCount();
        if (count == 0) {
            removeAllViews();
            holder = null;
            return;
        }
        if (position >= count) position = 0;
        if (holder == null) {
            holder = adapter.onCreateViewHolder(this);
            addView(holder.itemView);
        }
        adapter.onBindViewHolder(holder, position);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    private float dotX(int i, int count) {
        return getWidth() / 2f + (i - (count - 1) / 2f) * 24f;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            paint.setColor(i == position ? selectedColor : unselectedColor);
            canvas.drawCircle(dotX(i, count), getHeight() - 16f, 6f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null && event.getY() > getHeight() - 40) {
            for (int i = 0; i < count; i++) {
                if (Math.abs(event.getX() - dotX(i, count)) < 12f) {
                    clickListener.onIndicatorClicked(i);
                    return true;
                }
            }
        }
        return true;
    }
}
