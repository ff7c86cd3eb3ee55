/*
 * A default vertical LinearLayoutManager whose only change is that a layout pass failing with
 * IndexOutOfBoundsException is logged and abandoned rather than thrown.
 */
package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.logging.Logger;

/**
 * Vertical list layout for lists whose backing data is changed in place from callbacks. A layout
 * pass that meets the list between a change and its notify call is dropped instead of crashing;
 * the notify that follows lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "WrapContentLinearLayoutManager";

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.e(TAG, "Layout skipped while the list was changing", e);
        }
    }
}
