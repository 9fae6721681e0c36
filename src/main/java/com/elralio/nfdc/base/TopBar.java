package com.elralio.nfdc.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elralio.nfdc.R;
import com.elralio.nfdc.view.UI;

/**
 * 标题栏：左按钮、标题、右按钮。文字取自布局的 app:title、app:leftText、app:rightText。
 */
public class TopBar extends RelativeLayout implements View.OnClickListener {

    public interface OnLeftAndRightClickListener {
        void OnLeftButtonClick();
        void OnRightButtonClick();
    }

    private TextView leftButton, rightButton;
    private OnLeftAndRightClickListener listener;

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
        String title = a.getString(R.styleable.TopBar_title);
        String leftText = a.getString(R.styleable.TopBar_leftText);
        String rightText = a.getString(R.styleable.TopBar_rightText);
        a.recycle();
        setBackgroundColor(UI.ThemeBgColor);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(UI.ThemeFgColor);
        titleView.setTextSize(18);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(titleView, lp);

        leftButton = button(context, R.id.topbar_left, leftText, ALIGN_PARENT_LEFT);
        rightButton = button(context, R.id.topbar_right, rightText, ALIGN_PARENT_RIGHT);
    }

    // 按钮：整栏高，白字，按下稍亮
    private TextView button(Context context, int id, String text, int align) {
        TextView b = new TextView(context);
        b.setId(id);
        b.setText(text);
        b.setTextColor(UI.ThemeFgColor);
        b.setTextSize(UI.BaseFontSize);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UI.Padding * 2, 0, UI.Padding * 2, 0);
        b.setBackgroundResource(R.drawable.bar_button);
        b.setOnClickListener(this);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(align);
        addView(b, lp);
        return b;
    }

    public void setLeftButtonVisibility(boolean visible) {
        leftButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRightButtonVisibility(boolean visible) {
        rightButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnLeftAndRightClickListener(OnLeftAndRightClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (v == leftButton) listener.OnLeftButtonClick();
        else listener.OnRightButtonClick();
    }
}
