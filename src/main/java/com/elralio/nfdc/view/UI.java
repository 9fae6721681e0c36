/*
 * Shared UI settings such as colors, sizes and icons, plus static helpers that build and style
 * views, popups and dialogs. init must run first with a Context. It stores the screen density in
 * dpu for dp(), and converts Padding, RowHeight and CornerRadius from dp to pixels in place. It
 * then creates the border paint and three tinted icons. The icons come from cacheFillRGB, which
 * keeps the decoded originals and the tinted copies in one static map. The other helpers read the
 * shared color and size fields when they run, so a change to those fields affects only views built
 * after it.
 */
package com.elralio.nfdc.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elralio.nfdc.R;

import java.util.HashMap;
import java.util.Map;

/*
	该类定义了界面配置，如常用颜色、大小。
	此外，还添加了一些与界面有关的函数。
 */

public class UI {

	public static final int AutoSize = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Keys are the resource id alone for a decoded original, and id plus "|fill" plus color for a
	 * tinted copy. Nothing is ever removed from the map.
	 */
	private static Map<String, Bitmap> cached = new HashMap<String, Bitmap>();

	public static int ThemeBgColor = Color.rgb(40, 105, 155);
	public static int ThemeBgColorHl = Color.rgb(70, 135, 195);
	public static int ThemeFgColor = Color.WHITE;
	/**
	 * Copied once when the class loads, so a later change to ThemeBgColor does not change
	 * BorderColor.
	 */
	public static int BorderColor = ThemeBgColor;
	public static int PositiveColor = Color.rgb(34, 146, 221);
	// 重叠半透明背景
	public static int OverlapColor = Color.argb(170, 0, 0, 0);
	public static Paint BorderPaint;
	public static float BaseFontSize = 16;

	/**
	 * These hold dp values until init runs, and pixel values after it.
	 */
	public static int Padding = 8, RowHeight = 48, CornerRadius = 6;

	public static Bitmap IconFolder, IconImage, IconVideo;

	/**
	 * Stays 0 until init runs, and in that case dp() returns 0 for every input.
	 */
	protected static float dpu;

	public static void init(Context context) {
		dpu = context.getResources().getDisplayMetrics().density;
		Padding = dp(Padding);
		RowHeight = dp(RowHeight);
		CornerRadius = dp(CornerRadius);
		BorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BorderPaint.setStyle(Paint.Style.STROKE);
		BorderPaint.setColor(BorderColor);
		BorderPaint.setStrokeWidth(1);
		IconFolder = cacheFillRGB(context, R.drawable.folder_closed, 0xffeec000);
		IconImage = cacheFillRGB(context, R.drawable.image, Color.GRAY);
		IconVideo = cacheFillRGB(context, R.drawable.video, Color.GRAY);
	}

	// 将输入的 dp 单位值转为像素值
	public static int dp(double d) {
		// Adding 0.5 before truncation rounds to the nearest pixel. For example, at density 2.625,
		// 6 dp gives 15.75 + 0.5, which truncates to 16.
		return (int) (dpu * d + 0.5);
	}

	/**
	 * 根据指定的图标资源ID和填充色，生成一个新的 Bitmap 对象。
	 * 如果图标资源ID曾经被缓存，则上下文为 null 也可被正常调用。
	 * @param context 上下文
	 * @param id 资源ID
	 * @param color 填充色
	 * @return 新生成的 Bitmap 对象
	 */
	public static Bitmap cacheFillRGB(Context context, int id, int color) {
		Bitmap result = null;
		String ids = id + "|fill" + color;
		// On a hit, the same shared Bitmap instance is returned, so a caller that modifies it also
		// changes the cached icon.
		if (cached.containsKey(ids)) {
			result = cached.get(ids);
		} else {
			String idid = "" + id;	// 缓存原始图片资源的关键字
			Bitmap c = cached.get(idid);
			// Without a context, only an original that is already cached can be used. If there is
			// none, the method returns null.
			if (c == null && context != null)
				c = BitmapFactory.decodeResource(context.getResources(), id);
			if (c != null) {
				cached.put(idid, c);
				// Tints a mutable ARGB_8888 copy, because setPixel needs a mutable bitmap. The
				// cached original stays untinted and can be reused for other colors.
				result = c.copy(Bitmap.Config.ARGB_8888, true);
				result = fillRGB(result, color);
				if (result != null)
					cached.put(ids, result);
			}
		}
		return result;
	}

	/**
	 * 将指定图片的所有像素填充为指定颜色，保留各像素的透明度
	 * @param bmp 原图
	 * @param r 主颜色值的红色分量
	 * @param g 主颜色值的绿色分量
	 * @param b 主颜色值的蓝色分量
	 * @return 返回处理过的图片对象，即直接修改后的原Bitmap对象
	 */
	public static Bitmap fillRGB(Bitmap bmp, int r, int g, int b) {
		// Works one pixel at a time with getPixel and setPixel, and changes bmp in place. For
		// example, a pixel with alpha 128 becomes argb(128, r, g, b) whatever its old color was.
		int w, h, x, y, alpha;
		int color, color2;
		w = bmp.getWidth();
		h = bmp.getHeight();
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				color = bmp.getPixel(x, y);
				alpha = Color.alpha(color);
				color2 = Color.argb(alpha, r, g, b);
				bmp.setPixel(x, y, color2);
			}
		}
		return bmp;
	}

	public static Bitmap fillRGB(Bitmap bmp, int color) {
		// Only the red, green and blue parts of color are used; each pixel keeps its own alpha.
		return fillRGB(bmp, Color.red(color), Color.green(color), Color.blue(color));
	}

	// 隐藏动作欄
	public static void hideActionBar(Activity activity) {
		ActionBar bar = activity.getActionBar();
		if (bar != null)
			bar.hide();
	}

	/**
	 * 从其父视图中去除自己
	 * @param child
	 */
	public static boolean removeFromParent(View child) {
		if (child == null) return false;
		ViewParent p = child.getParent();
		// Returns false when there is no parent or the parent is not a ViewGroup, because
		// removeView exists only on ViewGroup.
		if (!(p instanceof ViewGroup)) return false;
		ViewGroup parent = (ViewGroup) p;
		parent.removeView(child);
		return true;
	}

	public static View background(View v, int fillColor, int stokeColor) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(fillColor);
		// The stroke is 1 pixel wide, and CornerRadius is in pixels once init has run.
		background.setStroke(1, stokeColor);
		background.setCornerRadius(CornerRadius);
		v.setBackground(background);
		return v;
	}

	public static View background(View v, int fillColor) {
		return background(v, fillColor, BorderColor);
	}

	// 快速将输入的 View 的四边内边距均设为指定值
	public static<T extends View> T padding(T v, double padding) {
		// The value is treated as pixels, not dp, and any fraction is dropped.
		int p = (int) padding;
		v.setPadding(p, p, p, p);
		return v;
	}

	// 将输入的 View 的四边内边距均设为默认值
	public static void padding(View v) {
		padding(v, Padding);
	}

	public static void padHor(View v) {
		v.setPadding(Padding, v.getPaddingTop(), Padding, v.getPaddingBottom());
	}

	// 快速设置 TextView 的区域，主要用在按钮和标签情况
	public static TextView label(Context context, Object text, float fontSize, int textColor, int bgColor) {
		TextView view = new TextView(context);
		view.setBackgroundColor(bgColor);
		// Clears the default padding, so the text sits against the left edge and is centered
		// vertically.
		view.setPadding(0, 0, 0, 0);
		view.setTextSize(fontSize);
		view.setTextColor(textColor);
		view.setGravity(Gravity.CENTER_VERTICAL);
		if (text != null) view.setText(String.valueOf(text));
		return view;
	}

	public static TextView label(Context context, Object text, int textColor, int bgColor) {
		return label(context, text, BaseFontSize, textColor, bgColor);
	}

	public static TextView label(Context context, Object text, int textColor) {
		return label(context, text, BaseFontSize, textColor, Color.TRANSPARENT);
	}

	public static TextView label(Context context, Object text) {
		return label(context, text, BaseFontSize, Color.BLACK, Color.TRANSPARENT);
	}

	public static TextView label(Context context) {
		return label(context, null, BaseFontSize, Color.BLACK, Color.TRANSPARENT);
	}

	public static TextView rightLabel(Context context, Object text) {
		TextView view = new TextView(context);
		view.setTextSize(BaseFontSize);
		view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		if (text != null) view.setText(String.valueOf(text));
		return view;
	}

	/**
	 * 此函数根据指定的参考对象和浮窗的内容，以及相对参考对象的位置，创建一个浮窗对象，
	 * 此对象会浮在参考对象的旁边。
	 * @param anchor 浮窗停靠的参考目标
	 * @param content 浮窗的内容对象
	 * @param positionVertical 浮窗放在参考对象的哪一侧
	 * @param positionHorizontal 浮窗在该侧的对齐方式
	 * @param width 浮窗的宽度
	 * @param height 浮窗的高度
	 * @param padx X方向的偏离位置值
	 * @param pady Y方向偏离的位置值
	 * @return 创建的浮窗对象
	 */
	public static PopupWindow popup(View anchor, View content, int positionVertical, int positionHorizontal
		, int width, int height, int padx, int pady) {
		PopupWindow window = new PopupWindow(content);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.TRANSPARENT);
		// A background drawable is set so that outside touches can dismiss the focusable window.
		window.setBackgroundDrawable(background);
		window.setWidth(width);
		window.setHeight(height);
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		int w = anchor.getWidth();
		int h = anchor.getHeight();
		// Offsets are measured from showAsDropDown's default position at the anchor's bottom-left
		// corner. positionVertical picks the side and positionHorizontal the alignment. Example
		// with TOP and CENTER, an anchor of 100x40 and a popup of 60x30: padx grows by 20 and pady
		// shrinks by 70, so the popup sits centered just above the anchor.
		switch (positionVertical) {
			case Gravity.START:
			case Gravity.LEFT: {
				// Starting from the anchor's bottom, BOTTOM lines up the bottom edges. CENTER
				// moves the popup's top to (h - height) / 2, which centers it. The default aligns
				// the top edges.
				if (positionHorizontal == Gravity.BOTTOM)
					pady -= height;
				else if (positionHorizontal == Gravity.CENTER)
					pady -= (h + height) / 2;
				else
					pady -= h;
				// Moving left by the popup width puts its right edge against the anchor's left
				// edge.
				padx -= width;
				break;
			}
			case Gravity.END:
			case Gravity.RIGHT: {
				if (positionHorizontal == Gravity.BOTTOM)
					pady -= height;
				else if (positionHorizontal == Gravity.CENTER)
					pady -= (h + height) / 2;
				else
					pady -= h;
				padx += w;
				break;
			}
			case Gravity.TOP: {
				if (positionHorizontal == Gravity.RIGHT || positionHorizontal == Gravity.END) {
					padx += w - width;
				} else if (positionHorizontal == Gravity.CENTER) {
					padx += (w - width) / 2;
				}
				pady -= height + h;
				break;
			}
			// BOTTOM and any unmatched value land here: the popup is placed below the anchor,
			// left-aligned unless RIGHT/END or CENTER is given.
			default: {
				if (positionHorizontal == Gravity.RIGHT || positionHorizontal == Gravity.END) {
					padx += w - width;
				} else if (positionHorizontal == Gravity.CENTER) {
					padx += (w - width) / 2;
				}
				break;
			}
		}
		window.showAsDropDown(anchor, padx, pady);
		return window;
	}

	public static PopupWindow popupOfSize(View anchor, View content, int width, int height) {
		// Places the popup directly below the anchor, left-aligned, with no offset.
		return popup(anchor, content, Gravity.BOTTOM
			, Gravity.LEFT, width, height, 0, 0);
	}

	public static void childViewText(View parent, int viewID, Object object) {
		// Does nothing if the id is not found or the view is not a TextView.
		View view = parent.findViewById(viewID);
		if (view instanceof TextView)
			((TextView) view).setText(String.valueOf(object));
	}

	/**
	 * 快速调出对话框，只带一个确定按钮
	 * @param context 上下文
	 * @param title 可选的标题，如果为 null，则表示无标题
	 * @param message 可选的内容文本
     * @param contentView 可选的内容视图
     */
	public static void inform(Context context, String title, String message, View contentView) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (title != null) b.setTitle(title);
		if (message != null) b.setMessage(message);
		if (contentView != null) b.setView(contentView);
		b.setCancelable(true);
		// With a null listener, the button only dismisses the dialog.
		b.setPositiveButton("确定", null);
		AlertDialog dialog = b.create();
		// The title feature is requested after create() but before show(), because window features
		// must be requested before the dialog installs its content.
		if (title == null) {
			// 如果没有标题：
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.show();
	}

	public static void inform(Context context, String title, String message) {
		inform(context, title, message, null);
	}

	public static void inform(View view) {
		inform(view.getContext(), null, null, view);
	}

	// 快速调出带确定和取消按钮的对话框
	public static void confirm(Context context, String title, String message
		, View contentView, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (title != null) b.setTitle(title);
		if (message != null) b.setMessage(message);
		if (contentView != null) b.setView(contentView);
		b.setCancelable(true);
		// The same listener gets both buttons; the which argument tells positive and negative
		// apart.
		b.setPositiveButton("确定", listener);
		b.setNegativeButton("取消", listener);
		AlertDialog dialog = b.create();
		if (title == null) {
			// 如果没有标题：
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.show();
	}

	public static void confirm(Context context, String title, String message
		, DialogInterface.OnClickListener listener) {
		confirm(context, title, message, null, listener);
	}

	// 创建单选对话框
	public static void singleSelect(Context context, String title
		, DialogInterface.OnClickListener listener, int checkedItem, String... itemTitles) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (title != null) b.setTitle(title);
		b.setPositiveButton("确定", listener);
		b.setNegativeButton("取消", listener);
		// The listener also receives item taps, with which set to the item index. A checkedItem of
		// -1 preselects nothing.
		b.setSingleChoiceItems(itemTitles, checkedItem, listener);
		b.setCancelable(true);
		AlertDialog dialog = b.create();
		if (title == null) {
			// 如果没有标题：
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.show();
	}

	// 显示提示信息
	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}



}
