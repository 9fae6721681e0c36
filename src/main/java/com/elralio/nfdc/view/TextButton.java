/*
 * A themed, centered text button that paints its own rounded-rectangle background and switches
 * that background to a pressed color while a finger is on it. The constructor builds one
 * GradientDrawable kept in a field. The style methods change the normal and pressed colors and
 * restyle that same drawable. onTouchEvent calls down() to swap between the two colors on press,
 * on moving out and on release.
 */
package com.elralio.nfdc.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

// 按钮的类型一般只有3种，即有边框普通按钮、无边框链接按钮、半透明按钮

public class TextButton extends AppCompatTextView {
	/**
	 * Tracks whether the pressed color is currently applied, so down() repaints only when the
	 * state actually changes.
	 */
	private boolean isDown = false;
	/**
	 * Colors that down() applies on release and on press; styleLink and styleOverlay overwrite
	 * both.
	 */
	private int bgNormal = UI.ThemeBgColor;
	private int bgDown = UI.ThemeBgColorHl;

	private GradientDrawable background;

	public TextButton(Context context, String text, View.OnClickListener listener) {
		super(context);
		setWillNotDraw(false);
		setClickable(true);
		setLongClickable(true);
		setBackgroundColor(bgNormal);
		setTextColor(UI.ThemeFgColor);
		setTextSize(UI.BaseFontSize);
		setGravity(Gravity.CENTER);
		// 绘制一个圆角方形框
		background = new GradientDrawable();
		background.setColor(UI.ThemeBgColor);
		// The border uses the fill color, so the default button shows no separate outline.
		background.setStroke(1, UI.ThemeBgColor);
		background.setCornerRadius(UI.CornerRadius);
		// Replaces the plain background color set above with the rounded drawable that down()
		// recolors.
		setBackground(background);
		if (text != null) {
			setText(text);
		}
		if (listener != null) setOnClickListener(listener);
	}

	// 切换其中的水平内边距大小为指定值
	public void padHor(int padding) {
		// Only left and right change; the current top and bottom padding are read back and kept.
		setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
	}

	/**
	 * 此函数将按钮改为链接按钮，可以通过指定颜色改变链接的颜色。
	 * 链接按钮无边框，背景透明。
	 */
	public void styleLink(int linkColor) {
		// Pressing shows light gray instead of the transparent background.
		bgNormal = Color.TRANSPARENT;
		bgDown = Color.LTGRAY;
		background.setColor(bgNormal);
		// A stroke width of 0 removes the border drawn by the constructor.
		background.setStroke(0, Color.TRANSPARENT);
		setTextColor(linkColor);
		invalidate();
	}

	/**
	 * 将按钮改为蓝色文字并且无边框的链接样式
	 */
	public void styleLink() {
		styleLink(UI.PositiveColor);
	}

	/**
	 * 将按钮改为接受重叠时的风格，即半透明背景、白色文字。
	 */
	public void styleOverlay() {
		bgNormal = UI.OverlapColor;
		bgDown = Color.LTGRAY;
		background.setColor(bgNormal);
		background.setStroke(0, Color.TRANSPARENT);
		setTextColor(Color.WHITE);
		invalidate();
	}

	/**
	 * 切换按钮的按下状态，并更新背景色
	 */
	private void down(boolean flag) {
		// Each branch checks isDown first, so repeated ACTION_MOVE events inside the button do not
		// trigger a redraw every time.
		if (flag) {
			if (!isDown) {
				isDown = true;
				background.setColor(bgDown);
				invalidate();
			}
		} else {
			if (isDown) {
				isDown = false;
				background.setColor(bgNormal);
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any action other than down or move, including up and cancel, restores the normal color.
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN)
			down(true);
		else if (action == MotionEvent.ACTION_MOVE) {
			// Coordinates are relative to the view, so with a width of 100 an x of 100 already
			// counts as outside.
			float x = event.getX();
			float y = event.getY();
			// 手指移出按钮区域时取消按下状态
			if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
				down(false);
		} else
			down(false);
		// The result of super is returned, so click and long-click handling still run after the
		// color change.
		return super.onTouchEvent(event);
	}
}
