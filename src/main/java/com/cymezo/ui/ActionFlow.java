/*
 * A row of controls that wraps onto further lines when it runs out of width, with a fixed gap
 * between neighbours and between lines. Each line is centred when asked, else starts at the start
 * edge. Children that are GONE take no room.
 */
package com.cymezo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class ActionFlow extends ViewGroup {
    private final int spacing;
    private final boolean centered;

    /**
     * spacingPx is used both between neighbours and between lines.
     */
    ActionFlow(Context context, int spacingPx, boolean centered) {
        super(context);
        this.spacing = spacingPx;
        this.centered = centered;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With an UNSPECIFIED width the limit is unbounded, so all children fit on one line.
        int limit = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, widest = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Children may be as wide as the content width, and their height is left unbounded.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, limit), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = child.getMeasuredWidth();
            // A child wraps only when the line already holds one, so a child wider than the limit
            // gets a line of its own. With limit 100, spacing 8 and widths 40, 40, 30, the line
            // grows to 88, then 126 > 100 wraps the 30.
            if (lineWidth > 0 && lineWidth + spacing + width > limit) {
                widest = Math.max(widest, lineWidth);
                // Each finished line adds its height plus one gap.
                height += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? spacing : 0) + width;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        widest = Math.max(widest, lineWidth);
        height += lineHeight;
        // resolveSize fits the wanted size plus padding to the parent's spec.
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Lines are rebuilt from measured widths with onMeasure's rule, but against the width
        // actually given.
        int limit = right - left - getPaddingLeft() - getPaddingRight();
        int start = 0;
        int y = getPaddingTop();
        while (start < getChildCount()) {
            int end = start, lineWidth = 0, lineHeight = 0;
            for (; end < getChildCount(); end++) {
                View child = getChildAt(end);
                if (child.getVisibility() == GONE) continue;
                int width = child.getMeasuredWidth();
                // break leaves end at the first child of the next line.
                if (lineWidth > 0 && lineWidth + spacing + width > limit) break;
                lineWidth += (lineWidth > 0 ? spacing : 0) + width;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // Centring splits the spare width, so a limit of 100 and a line of 88 give an offset
            // of 6.
            int offset = centered ? (limit - lineWidth) / 2 : 0;
            // In RTL, x starts at the right content edge and moves left.
            int x = rtl ? right - left - getPaddingRight() - offset : getPaddingLeft() + offset;
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int width = child.getMeasuredWidth();
                // Each child is centred vertically within its line's height.
                int childTop = y + (lineHeight - child.getMeasuredHeight()) / 2;
                if (rtl) {
                    child.layout(x - width, childTop, x, childTop + child.getMeasuredHeight());
                    x -= width + spacing;
                } else {
                    child.layout(x, childTop, x + width, childTop + child.getMeasuredHeight());
                    x += width + spacing;
                }
            }
            y += lineHeight + spacing;
            // end is past start whenever a line was built, and the max keeps the loop advancing in
            // any case.
            start = Math.max(end, start + 1);
        }
    }
}
