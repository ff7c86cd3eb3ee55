/*
 * Adds nothing to AnyWhereLocationFragment except its own TAG.
 */
package org.belrito.iris.fragments;

/**
 * Adds or edits a BroadWorks Anywhere location, opened from the list of locations.
 */
public class AddLocationFragment extends AnyWhereLocationFragment {

    public static final String TAG = "AddLocationFragment";
}
