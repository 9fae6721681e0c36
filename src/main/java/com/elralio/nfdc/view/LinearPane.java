/*
 * Extends LinearLayout with shorthand for orientation and padding, with helpers that add children,
 * and with optional separator lines drawn between children. Each add, addOrtho, addAlong, fill,
 * fillOrtho and fillAlong call builds a new LayoutParams, attaches the view with it and returns it
 * so the caller can adjust it further. The orientation-dependent helpers read getOrientation at
 * call time, so horizontal() or vertical() must be called before adding. Separators are painted
 * over the children after super.draw whenever sepLinePaint is non-null, so the showChildSepLine
 * overloads turn them on and off by setting or clearing that paint.
 */
package com.elralio.nfdc.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearPane extends LinearLayout {
    /**
     * When true, onTouchEvent still runs the default handling but then reports every event as
     * handled, so touches reaching this pane are consumed here instead of going back to the
     * parent.
     */
    public boolean stopBubbleEvent = false;

    /**
     * Paint for separator lines; null means no lines are drawn. showChildSepLine(Paint) stores the
     * caller's object itself, so a later showChildSepLine(float, int) changes the stroke width and
     * color on that same object.
     */
    private Paint sepLinePaint = null;
    /**
     * When true, an extra line is drawn at the trailing edge of the last visible child.
     */
    private boolean isShowLastSepLine = false;

    public LinearPane(Context context) {
        super(context);
        // Clears the will-not-draw flag so the framework calls draw for this ViewGroup, which is
        // where the separators are painted.
        setWillNotDraw(false);
    }

    /**
     * Builds a horizontal pane holding the views in order at wrap-content size. At least one view
     * is required, because the context comes from views[0].
     */
    public static LinearPane wrapHor(View... views) {
        LinearPane pane = new LinearPane(views[0].getContext());
        pane.horizontal();
        for (View view : views) {
            pane.add(view);
        }
        return pane;
    }

    /**
     * Like wrapHor, but each view gets weight 1 and full height, so leftover width is shared
     * equally. Example: three views that measure zero width in a 300 px pane each get 100 px.
     */
    public static LinearPane wrapHorFill(View... views) {
        LinearPane pane = new LinearPane(views[0].getContext());
        pane.horizontal();
        for (View view : views) {
            pane.fill(view);
        }
        return pane;
    }

    public void horizontal() {
        setOrientation(HORIZONTAL);
    }

    public void vertical() {
        setOrientation(VERTICAL);
    }

    /**
     * A width of zero or less, or color 0 (fully transparent), turns separators off. Otherwise an
     * existing paint is reused and only its stroke width and color change.
     */
    public void showChildSepLine(float width, int colorOfSepLine) {
        if (width <= 0 || colorOfSepLine == 0) {
            sepLinePaint = null;
            return;
        }

        if (sepLinePaint == null) {
            sepLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sepLinePaint.setStyle(Paint.Style.STROKE);
        }
        sepLinePaint.setStrokeWidth(width);
        sepLinePaint.setColor(colorOfSepLine);
    }

    /**
     * Stores the given paint as is; passing null turns separators off.
     */
    public void showChildSepLine(Paint paint) {
        sepLinePaint = paint;
    }

    public void showChildSepLine(boolean isShow) {
        if (isShow) {
            showChildSepLine(1, UI.BorderColor);
        } else {
            sepLinePaint = null;
        }
    }

    public void showChildSepLine() {
        showChildSepLine(true);
    }

    public void padding(int padding) {
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Sum of left and right padding, e.g. left 8 and right 12 give 20.
     */
    public int padHor() {
        return getPaddingLeft() + getPaddingRight();
    }

    /**
     * Each padHor, padVer and padLeft/Right/Top/Bottom setter changes only the named sides and
     * passes the current values of the other sides back to setPadding.
     */
    public void padHor(int left, int right) {
        super.setPadding(left, getPaddingTop(), right, getPaddingBottom());
    }

    public void padHor(int padding) {
        super.setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    public int padVer() {
        return getPaddingTop() + getPaddingBottom();
    }

    public void padVer(int top, int bottom) {
        super.setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
    }

    public void padVer(int padding) {
        super.setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }

    public void padLeft(int pad) {
        super.setPadding(pad, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void padRight(int pad) {
        super.setPadding(getPaddingLeft(), getPaddingTop(), pad, getPaddingBottom());
    }

    public void padTop(int pad) {
        super.setPadding(getPaddingLeft(), pad, getPaddingRight(), getPaddingBottom());
    }

    public void padBottom(int pad) {
        super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), pad);
    }

    /**
     * The add overloads take width and height literally, whatever the orientation. The returned
     * LayoutParams is the object installed on the view, so later edits to it apply to that child
     * on the next layout pass.
     */
    public LayoutParams add(View view, int width, int height, int gravity, float weight) {
        LayoutParams lp = new LayoutParams(width, height);
        lp.gravity = gravity;
        lp.weight = weight;
        addView(view, lp);

        return lp;
    }

    public LayoutParams add(View view, int width, int height, int gravity) {
        LayoutParams lp = new LayoutParams(width, height);
        lp.gravity = gravity;
        addView(view, lp);

        return lp;
    }

    public LayoutParams add(View view, int width, int height) {
        LayoutParams lp = new LayoutParams(width, height);
        addView(view, lp);
        return lp;
    }

    /**
     * LinearLayout applies child gravity only across its orientation, e.g. only the vertical part
     * in a horizontal pane.
     */
    public LayoutParams add(View view, int gravity) {
        return add(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
    }

    public LayoutParams add(View view) {
        return add(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fixes the size across the orientation and wraps along it. Example: in a horizontal pane,
     * addOrtho(v, 40) gives width WRAP_CONTENT and height 40.
     */
    public LayoutParams addOrtho(View view, int length, int gravity) {
        LayoutParams lp;
        if (getOrientation() == HORIZONTAL) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, length);
        } else {
            lp = new LayoutParams(length, LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = gravity;
        addView(view, lp);

        return lp;
    }

    public LayoutParams addOrtho(View view, int length) {
        return addOrtho(view, length, Gravity.START);
    }

    /**
     * Mirror of addOrtho: fixes the size along the orientation and wraps across it. Example: in a
     * vertical pane, addAlong(v, 40) gives height 40 and width WRAP_CONTENT.
     */
    public LayoutParams addAlong(View view, int length, int gravity) {
        LayoutParams lp;
        if (getOrientation() == HORIZONTAL) {
            lp = new LayoutParams(length, LayoutParams.WRAP_CONTENT);
        } else {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, length);
        }
        lp.gravity = gravity;
        addView(view, lp);

        return lp;
    }

    public LayoutParams addAlong(View view, int length) {
        return addAlong(view, length, Gravity.START);
    }

    /**
     * Wraps along the orientation, matches the parent across it, and sets a weight so the child
     * takes a share of the leftover length. Margins arrive as top, left, bottom, right and are
     * reordered into setMargins' left, top, right, bottom.
     */
    public LayoutParams fill(View view, float weight, int top, int left, int bottom, int right) {
        LayoutParams lp;
        if (getOrientation() == HORIZONTAL) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        lp.weight = weight;
        lp.setMargins(left, top, right, bottom);
        addView(view, lp);

        return lp;
    }

    public LayoutParams fill(View view, int top, int left, int bottom, int right) {
        return fill(view, 1, top, left, bottom, right);
    }

    public LayoutParams fill(View view, float weight) {
        return fill(view, weight, 0, 0, 0, 0);
    }

    public LayoutParams fill(View view) {
        return fill(view, 1, 0, 0, 0, 0);
    }

    /**
     * Adds an empty View with weight 1 as a spacer; adding a, then fill(), then b puts b against
     * the trailing edge.
     */
    public LayoutParams fill() {
        return fill(new View(getContext()), 1);
    }

    /**
     * The width argument sets the size along the orientation (width when horizontal, height when
     * vertical), and the child matches the parent across it. Margin order is the same as in fill.
     */
    public LayoutParams fillOrtho(View view, int width, float weight, int top, int left, int bottom, int right) {
        LayoutParams lp;
        if (getOrientation() == HORIZONTAL) {
            lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, width);
        }
        lp.weight = weight;
        lp.setMargins(left, top, right, bottom);
        addView(view, lp);

        return lp;
    }

    /**
     * These shorter overloads use weight 0, unlike fill and fillAlong, so the child keeps its
     * given length and gets no leftover space.
     */
    public LayoutParams fillOrtho(View view, int width, int top, int left, int bottom, int right) {
        return fillOrtho(view, width, 0, top, left, bottom, right);
    }

    public LayoutParams fillOrtho(View view, int width, float weight) {
        return fillOrtho(view, width, weight, 0, 0, 0, 0);
    }

    public LayoutParams fillOrtho(View view, int width) {
        return fillOrtho(view, width, 0, 0, 0, 0, 0);
    }

    /**
     * Same sizes as fill(view) but with weight 0.
     */
    public LayoutParams fillOrtho(View view) {
        return fillOrtho(view, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0);
    }

    /**
     * Fixes the size across the orientation to length and wraps along it, with weight and margins
     * in the same top, left, bottom, right order as fill.
     */
    public LayoutParams fillAlong(View view, int length, float weight, int top, int left, int bottom, int right) {
        LayoutParams lp;
        if (getOrientation() == HORIZONTAL) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, length);
        } else {
            lp = new LayoutParams(length, LayoutParams.WRAP_CONTENT);
        }
        lp.weight = weight;
        lp.setMargins(left, top, right, bottom);
        addView(view, lp);

        return lp;
    }

    /**
     * These shorter overloads default the weight to 1.
     */
    public LayoutParams fillAlong(View view, int length, int top, int left, int bottom, int right) {
        return fillAlong(view, length, 1, top, left, bottom, right);
    }

    public LayoutParams fillAlong(View view, int length, float weight) {
        return fillAlong(view, length, weight, 0, 0, 0, 0);
    }

    public LayoutParams fillAlong(View view, int length) {
        return fillAlong(view, length, 1, 0, 0, 0, 0);
    }

    public LayoutParams fillAlong(View view) {
        return fillAlong(view, LayoutParams.WRAP_CONTENT, 1, 0, 0, 0, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling runs first, so any click handling still happens; stopBubbleEvent
        // changes only the returned value.
        boolean result = super.onTouchEvent(event);
        if (stopBubbleEvent) {
            return true;
        } else {
            return result;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Separators are drawn after super.draw so they appear over the background and the
        // children.
        super.draw(canvas);

        if (sepLinePaint != null) {
            drawSepLine(canvas);
        }
    }

    // Draws separator lines midway between neighbouring children. GONE children are not laid out
    // and get no line.
    private void drawSepLine(Canvas canvas) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // Skips leading GONE children; if every child is GONE, nothing is drawn.
        int first = 0;
        while (first < count && getChildAt(first).getVisibility() == GONE) first++;
        if (first == count) {
            return;
        }

        float left, top, right, bottom;
        // left holds the trailing edge of the previous visible child, and each line sits halfway
        // to the next visible child's leading edge. Example: one child spans x 0..100 and the next
        // starts at 110, so the line is at x 105 and runs the full canvas height.
        if (getOrientation() == HORIZONTAL) {
            top = 0;
            bottom = canvas.getHeight();
            View child = getChildAt(first);
            // getX includes any translation, so the lines follow moved or animated children.
            left = child.getX() + child.getWidth();
            for (int i = first + 1; i < count; i++) {
                child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                right = (left + child.getX()) / 2;
                canvas.drawLine(right, top, right, bottom, sepLinePaint);
                left = child.getX() + child.getWidth();
            }

            if (isShowLastSepLine) {
                canvas.drawLine(left, top, left, bottom, sepLinePaint);
            }
        } else {
            // Same scheme on the vertical axis: a child ending at y 48 followed by one starting at
            // y 56 gives a line at y 52, across the full canvas width.
            left = 0;
            right = canvas.getWidth();
            View child = getChildAt(first);
            top = child.getY() + child.getHeight();
            for (int i = first + 1; i < count; i++) {
                child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                bottom = (top + child.getY()) / 2;
                canvas.drawLine(left, bottom, right, bottom, sepLinePaint);
                top = child.getY() + child.getHeight();
            }

            if (isShowLastSepLine) {
                canvas.drawLine(left, top, right, top, sepLinePaint);
            }
        }
    }
}
