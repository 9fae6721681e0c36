// Stand-in for the viewpagerlib banner library (not served; no ViewPager on the class path either):
// one page per data object, inflated from the given layout and filled by the listener; one page is shown
// at a time, a horizontal swipe or a 3 s timer moves to the next, the indicator follows.
package com.zhengsr.viewpagerlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.zhengsr.viewpagerlib.anim.MzTransformer;
import com.zhengsr.viewpagerlib.bean.PageBean;
import com.zhengsr.viewpagerlib.callback.PageHelperListener;
import com.zhengsr.viewpagerlib.indicator.ZoomIndicator;

import java.util.ArrayList;
import java.util.List;

public class BannerViewPager extends FrameLayout {
    private static final long Interval = 3000;

    private final List<View> pages = new ArrayList<>();
    private final int touchSlop;
    private ZoomIndicator indicator;
    private MzTransformer transformer;
    private int current;
    private float downX;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            show(current + 1, 1);
            restartTimer();
        }
    };

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * reverseDrawingOrder is ignored in this stub; ViewPager's setPageTransformer uses it to pick
     * the order in which pages are drawn.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, MzTransformer transformer) {
        this.transformer = transformer;
    }

    @SuppressWarnings("unchecked")
    public <T> void setPageListener(PageBean bean, int layoutId, PageHelperListener<T> listener) {
        removeAllViews();
        pages.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Object data : bean.datas) {
            View page = inflater.inflate(layoutId, this, false);
            listener.getItemView(page, (T) data);
            addView(page);
            pages.add(page);
        }
        indicator = bean.indicator;
        if (indicator != null) indicator.setCount(pages.size());
        show(0, 0);
        restartTimer();
    }

    private void show(int index, int direction) {
        int n = pages.size();
        if (n == 0) return;
        current = ((index % n) + n) % n;
        for (int i = 0; i < n; i++) {
            pages.get(i).setVisibility(i == current ? VISIBLE : GONE);
        }
        View page = pages.get(current);
        // The transformer runs once per page change, on the incoming page only, and then an
        // animation restores that page; ViewPager calls transformPage for each attached page at
        // every scroll step.
        if (transformer != null && direction != 0) {
            // the new page comes in from the side position and grows to full size
            transformer.transformPage(page, direction);
            page.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300);
        }
        if (indicator != null) indicator.select(current);
    }

    private void restartTimer() {
        removeCallbacks(advance);
        if (pages.size() > 1 && isAttachedToWindow()) postDelayed(advance, Interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return Math.abs(ev.getX() - downX) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > touchSlop) {
                int direction = dx < 0 ? 1 : -1;
                show(current + direction, direction);
                restartTimer();
            }
        }
        return true;
    }
}
