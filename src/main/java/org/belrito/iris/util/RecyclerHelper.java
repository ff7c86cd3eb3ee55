/*
 * Registers itself as a child attach listener on the RecyclerView. Each item view gets a click
 * handler when it attaches and loses it when it detaches. A click looks up the view's adapter
 * position and passes it to the one listener set through the chainable setter. attach is the only
 * way to create an instance.
 */
package org.belrito.iris.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds item clicks to a RecyclerView: a click on an item view reports its adapter position.
 */
public final class RecyclerHelper implements RecyclerView.OnChildAttachStateChangeListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    private RecyclerHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    public static RecyclerHelper attach(RecyclerView recyclerView) {
        return new RecyclerHelper(recyclerView);
    }

    public RecyclerHelper setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // This replaces any click listener already set on the item view.
        view.setOnClickListener(this::onClick);
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        view.setOnClickListener(null);
    }

    private void onClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        // NO_POSITION means the view is not bound to a current adapter item, e.g. while it is
        // being removed; such clicks are dropped, as are clicks that arrive before a listener is
        // set.
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemClick(recyclerView, position, view);
        }
    }
}
