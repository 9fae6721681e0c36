// Stand-in for the viewpagerlib banner library (not served): fills one page's view from its data object.
package com.zhengsr.viewpagerlib.callback;

import android.view.View;

public abstract class PageHelperListener<T> {
    public abstract void getItemView(View view, T data);
}
