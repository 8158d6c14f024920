/*
 * Draws a divider of height pixels under each list item. getItemOffsets reserves that much space
 * below every child, and onDraw paints a rectangle in the space it reserved.
 */
package com.raltanex.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list divider: a line of the given height (px) and colour under each item.
 */
public class VDeviderDecoration extends RecyclerView.ItemDecoration {
    private int height;
    private Paint paint;

    public VDeviderDecoration(int height, int color) {
        this.height = height;
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Only the bottom offset is set, so the first item has no line above it and the last item
        // has one below it.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The line spans the list's width inside its padding, not the child's own width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin. With bottom 300, margin 8 and
            // height 2, it covers 308 to 310.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
