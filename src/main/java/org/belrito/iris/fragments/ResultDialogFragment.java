/*
 * Dialog base that handles an activity result itself and then forwards it to every child fragment.
 */
package org.belrito.iris.fragments;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Base of the dialogs whose screens start other activities for a result. The activity hands such
 * a result to the dialog while it is showing, and the dialog passes it on to its screens.
 */
public class ResultDialogFragment extends BaseDialogFragment {

    public static final String TAG = "ResultDialogFragment";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every child gets every result whatever its request code, so each child must ignore codes
        // it did not start.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
