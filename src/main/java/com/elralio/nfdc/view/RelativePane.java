/*
 * Extends RelativeLayout with helpers that attach a child under a common rule: centred at the top,
 * pinned to the bottom-right corner, docked along one edge, or filling the pane. Each helper
 * builds, installs and returns its LayoutParams. After normal drawing, draw strokes each edge
 * selected in borderGravity with UI.BorderPaint, so border() only sets that mask and the lines
 * appear at the next draw. stopBubbleEvent makes onTouchEvent report every event as handled.
 */
package com.elralio.nfdc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativePane extends RelativeLayout {
    /**
     * When true, touches are consumed here after the default handling instead of going back to the
     * parent.
     */
    public boolean stopBubbleEvent = false;

    /**
     * Mask of Gravity.TOP, BOTTOM, LEFT and RIGHT choosing which edges get a line; 0 draws none,
     * and Gravity.TOP | Gravity.BOTTOM draws only the top and bottom lines.
     */
    public int borderGravity = 0;

    public RelativePane(Context context) {
        super(context);
        // Clears the will-not-draw flag so draw runs and the borders get painted.
        setWillNotDraw(false);
    }

    /**
     * Changes only the left padding and keeps the other three sides.
     */
    public void padLeft(int pad) {
        super.setPadding(pad, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /**
     * true selects all four edges, false clears the mask.
     */
    public void border(boolean isShowBorder) {
        if (isShowBorder) {
            borderGravity = Gravity.LEFT | Gravity.RIGHT | Gravity.TOP | Gravity.BOTTOM;
        } else {
            borderGravity = 0;
        }
    }

    public void border(int borderGravity) {
        this.borderGravity = borderGravity;
    }

    /**
     * Pins the view to the top edge and centres it horizontally; only the top margin is set.
     */
    public LayoutParams addTopCenter(View view, int width, int height, int marginTop) {
        LayoutParams lp = new LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        lp.setMargins(0, marginTop, 0, 0);

        addView(view, lp);

        return lp;
    }

    public LayoutParams addTopCenter(View view, int width, int height) {
        return addTopCenter(view, width, height, 0);
    }

    public LayoutParams addTopCenter(View view, int marginTop) {
        return addTopCenter(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, marginTop);
    }

    public LayoutParams addTopCenter(View view) {
        return addTopCenter(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
    }

    /**
     * Aligns the view to the bottom and right edges; margins come in as bottom then right and are
     * reordered into setMargins' left, top, right, bottom.
     */
    public LayoutParams addBottomRight(View view, int width, int height, int marginBottom, int marginRight) {
        LayoutParams lp = new LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        lp.setMargins(0, 0, marginRight, marginBottom);

        addView(view, lp);

        return lp;
    }

    public LayoutParams addBottomRight(View view, int width, int height) {
        return addBottomRight(view, width, height, 0, 0);
    }

    public LayoutParams addBottomRight(View view) {
        return addBottomRight(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * Full width minus the side margins, pinned to the top. Docked children are not placed
     * relative to one another, so a dockTop view and a fill view overlap unless margins leave
     * room.
     */
    public LayoutParams dockTop(View view, int height, int marginTop, int marginLeft, int marginRight) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        lp.setMargins(marginLeft, marginTop, marginRight, 0);
        addView(view, lp);

        return lp;
    }

    public LayoutParams dockTop(View view, int height, int marginTop) {
        return dockTop(view, height, marginTop, 0, 0);
    }

    public LayoutParams dockTop(View view, int height) {
        return dockTop(view, height, 0, 0, 0);
    }

    public LayoutParams dockTop(View view) {
        return dockTop(view, LayoutParams.WRAP_CONTENT, 0, 0, 0);
    }

    /**
     * Bottom counterpart of dockTop: full width, pinned to the bottom edge.
     */
    public LayoutParams dockBottom(View view, int height, int marginBottom, int marginLeft, int marginRight) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        lp.setMargins(marginLeft, 0, marginRight, marginBottom);
        addView(view, lp);

        return lp;
    }

    public LayoutParams dockBottom(View view, int height, int marginBottom) {
        return dockBottom(view, height, marginBottom, 0, 0);
    }

    public LayoutParams dockBottom(View view, int height) {
        return dockBottom(view, height, 0, 0, 0);
    }

    public LayoutParams dockBottom(View view) {
        return dockBottom(view, LayoutParams.WRAP_CONTENT, 0, 0, 0);
    }

    /**
     * Full height, pinned to the left edge; a left dock and a top dock overlap in the shared
     * corner.
     */
    public LayoutParams dockLeft(View view, int width, int marginLeft, int marginTop, int marginBottom) {
        LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        lp.setMargins(marginLeft, marginTop, 0, marginBottom);
        addView(view, lp);

        return lp;
    }

    public LayoutParams dockLeft(View view, int width, int marginLeft) {
        return dockLeft(view, width, marginLeft, 0, 0);
    }

    public LayoutParams dockLeft(View view, int width) {
        return dockLeft(view, width, 0, 0, 0);
    }

    public LayoutParams dockLeft(View view) {
        return dockLeft(view, LayoutParams.WRAP_CONTENT, 0, 0, 0);
    }

    /**
     * Right counterpart of dockLeft: full height, pinned to the right edge.
     */
    public LayoutParams dockRight(View view, int width, int marginRight, int marginTop, int marginBottom) {
        LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        lp.setMargins(0, marginTop, marginRight, marginBottom);
        addView(view, lp);

        return lp;
    }

    public LayoutParams dockRight(View view, int width, int marginRight) {
        return dockRight(view, width, marginRight, 0, 0);
    }

    public LayoutParams dockRight(View view, int width) {
        return dockRight(view, width, 0, 0, 0);
    }

    public LayoutParams dockRight(View view) {
        return dockRight(view, LayoutParams.WRAP_CONTENT, 0, 0, 0);
    }

    /**
     * Matches the parent in both directions inset by the margins, which arrive as top, left,
     * bottom, right; fill(v, 8) insets the view 8 px on every side.
     */
    public LayoutParams fill(View view, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        addView(view, lp);

        return lp;
    }

    public LayoutParams fill(View view, int margin) {
        return fill(view, margin, margin, margin, margin);
    }

    public LayoutParams fill(View view) {
        return fill(view, 0, 0, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling runs first; stopBubbleEvent changes only the returned value.
        boolean result = super.onTouchEvent(event);
        if (stopBubbleEvent) {
            return true;
        } else {
            return result;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Borders are drawn after super.draw, so they cover any child content along the edges.
        super.draw(canvas);

        // Lines are inset by half the stroke width so they stay fully inside the view.
        float r = UI.BorderPaint.getStrokeWidth() / 2;
        float left, top, right, bottom;
        left = 0;
        top = 0;
        right = canvas.getWidth();
        bottom = canvas.getHeight();

        // Each edge is tested by requiring all of its constant's bits, because the Gravity edge
        // constants share bits with one another and a plain nonzero test would match the wrong
        // edge.
        if ((borderGravity & Gravity.TOP) == Gravity.TOP) {
            canvas.drawLine(left, top + r, right, top + r, UI.BorderPaint);
        }

        if ((borderGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            canvas.drawLine(left, bottom - r, right, bottom - r, UI.BorderPaint);
        }

        if ((borderGravity & Gravity.LEFT) == Gravity.LEFT) {
            canvas.drawLine(left + r, top, left + r, bottom, UI.BorderPaint);
        }

        if ((borderGravity & Gravity.RIGHT) == Gravity.RIGHT) {
            canvas.drawLine(right - r, top, right - r, bottom, UI.BorderPaint);
        }
    }
}
