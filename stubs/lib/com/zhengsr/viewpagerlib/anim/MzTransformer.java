// Stand-in for the viewpagerlib banner library (not served): pages away from the middle are shown
// smaller and fainter (position 0 is the current page, ±1 its neighbours).
package com.zhengsr.viewpagerlib.anim;

import android.view.View;

public class MzTransformer {
    private static final float MinScale = 0.85f;

    public void transformPage(View page, float position) {
        float away = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MinScale) * away;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - 0.5f * away);
    }
}
