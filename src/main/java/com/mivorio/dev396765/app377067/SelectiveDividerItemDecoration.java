/*
 * Reserves space before selected items in a linear RecyclerView and draws the theme's list divider
 * drawable for them, with extra edge spacing on the first drawn item and on the last adapter item.
 * getItemOffsets and onDraw both ask shouldDivide, so the items that get divider space are the
 * ones that get a divider drawn. shouldDivide checks the child's ViewHolder, which opts in through
 * DividerAware. The orientation is fixed in the constructor and picks which axis the offsets and
 * divider bounds use.
 */
package com.mivorio.dev396765.app377067;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An item decoration which only draws dividers between children items, not any edge items. Items which implement the
 * {@link DividerAware} interface can opt-in to have a divider drawn above them.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Checked on the ViewHolder, not the item view, so the holder class must implement it.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }

    private int orientation;
    private Drawable divider;
    /**
     * Used for holders that are not DividerAware; nothing here assigns it, so it stays false and
     * those items get no divider.
     */
    private boolean defaultDivide;
    /**
     * When true, position 1 gets the leading edge offset and position 0 is treated as not drawn as
     * the first item.
     */
    private boolean skipLeadingItem;
    private int edgeOffset;
    private int padding;

    /**
     * Default divider will be used
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Falls back to the theme's android:listDivider drawable; the TypedArray is recycled
        // before the orientation check can throw.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipLeadingItem = true;
        // Padding and edgeOffset start equal, both from the material_padding dimension in pixels.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = padding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerAware) {
            return ((DividerAware) vh).isDividerEnabled();
        } else {
            return defaultDivide;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int before = 0, after = 0;
        // Example with skipLeadingItem true and 5 items: position 1 gets before = edgeOffset and
        // position 4 gets after = edgeOffset. With only 2 items, position 1 takes the first
        // branch, so it gets no trailing offset.
        if (pos == (skipLeadingItem ? 1 : 0)) {
            // the first item being drawn, not the first object in the list
            before = edgeOffset;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            after = edgeOffset;
        }

        // Position 0 never gets divider space, even if its holder opts in. Example, vertical,
        // divider height 2, padding 16, edgeOffset 16 at position 1: top = 2 + 16 + 16 = 34,
        // bottom = 0.
        if (pos > 0 && shouldDivide(view, parent)) {
            before += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + before, 0, after);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + before, 0, after, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child never draws a divider, whatever
            // its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDivide(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                // Rounds the translation so the divider follows items that are being animated.
                final int tranY = (int) (child.getTranslationY() + 0.5f);
                // The divider spans from the child's margin-adjusted top edge down by the
                // drawable's intrinsic height.
                final int top = child.getTop() - params.topMargin + tranY;
                divider.setBounds(left, top, right, top + height);
                divider.draw(c);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDivide(child, parent)) {
                    continue;
                }

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                final int tranX = (int) (child.getTranslationX() + 0.5f);
                // Horizontal case: the divider spans from the child's margin-adjusted left edge
                // rightward by the intrinsic width.
                final int left = child.getLeft() - params.leftMargin + tranX;

                divider.setBounds(left, top, left + width, bottom);
                divider.draw(c);
            }
        }
    }
}
