// Stand-in for the viewpagerlib banner library (not served): a row of dots, the current page's dot
// drawn larger and opaque.
package com.zhengsr.viewpagerlib.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ZoomIndicator extends LinearLayout {
    /**
     * Unlike the library's indicator, no custom XML attributes (dot drawable, margin, zoom, alpha)
     * are read here; attrs only reach LinearLayout.
     */
    public ZoomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count) {
        removeAllViews();
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.WHITE);
            View v = new View(getContext());
            v.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            addView(v, lp);
        }
    }

    public void select(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            float scale = i == index ? 1.5f : 1f;
            v.setScaleX(scale);
            v.setScaleY(scale);
            v.setAlpha(i == index ? 1f : 0.5f);
        }
    }
}
