/*
 * Reserves room below each row except the last in getItemOffsets and paints the divider into that
 * room in onDraw. Both use the same height and the same last-row test, so the gap and the line
 * always agree.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider below every row but the last.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    /**
     * Pixels kept clear at both ends of the line; 0 for the drawable constructor.
     */
    private final int inset;

    /**
     * The divider is the given drawable, as tall as its intrinsic height, across the full width.
     */
    public ListDividerDecoration(Context context, int drawableRes) {
        this.divider = ContextCompat.getDrawable(context, drawableRes);
        this.inset = 0;
    }

    /**
     * The divider is a one pixel line of the given colour, inset on the left and right by the
     * given dimension.
     */
    public ListDividerDecoration(Context context, int colorRes, int insetDimenRes) {
        this.divider = new ColorDrawable(ContextCompat.getColor(context, colorRes));
        this.inset = context.getResources().getDimensionPixelSize(insetDimenRes);
    }

    private int getDividerHeight() {
        // A ColorDrawable has no intrinsic height and reports -1, so the floor of 1 makes the
        // coloured line one pixel tall.
        return Math.max(divider.getIntrinsicHeight(), 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows being removed have NO_POSITION and get no gap. With 5 items, positions 0 to 3 get a
        // gap and 4 does not, and an empty list gives none.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, getDividerHeight());
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The line runs between the list's padding, shortened further by the inset at each end.
        int left = parent.getPaddingLeft() + inset;
        int right = parent.getWidth() - parent.getPaddingRight() - inset;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            // Adding the translation keeps the line under its row while the row animates.
            int top = child.getBottom() + (int) child.getTranslationY();
            divider.setBounds(left, top, right, top + getDividerHeight());
            divider.draw(canvas);
        }
    }
}
