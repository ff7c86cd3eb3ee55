/*
 * Adapts a list of OptionItem to an AdapterView, one platform simple_list_item_1 text row per item
 * showing its label. The list is held by reference, not copied, so the caller's later changes are
 * what the adapter reads.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows option items one label a row.
 */
public class OptionAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<OptionItem> items;

    public OptionAdapter(Context context, ArrayList<OptionItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Null for a position outside the list.
     */
    public OptionItem getOption(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getOption(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the row, not the item, if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as a TextView; a new one is inflated only when none is given.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // Unlike getOption, this expects position to be in range.
        row.setText(items.get(position).getLabel());
        return row;
    }
}
