/*
 * A LinearLayoutManager fixed to vertical, top to bottom, with no other change to its behaviour.
 */
package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical layout of the side menu rows.
 */
public class SquaredLinearLayoutManager extends LinearLayoutManager {

    public SquaredLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
