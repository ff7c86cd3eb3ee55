/*
 * Shows the toolbar's shared button as a Save button while this screen's view exists, and sends
 * its clicks to the subclass's save(). A subclass calls onSaved() when its save succeeds. That
 * method shows a toast and pops the screen, which leads to onDestroyView. The button is tagged
 * with its owning screen. When an older screen is destroyed, it leaves alone a button that a newer
 * screen has already re-tagged.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bt.btcloudvoice.R;

/**
 * Base of the settings screens that are edited and then saved. The activity shows a Save button
 * (R.id.toolbar_cancel) in the toolbar while such a screen is in front; here it is shown in the
 * screen's toolbar and wired to save().
 */
public abstract class EditableSettingsFragment extends BaseFragment {

    /**
     * The toolbar's button while this view exists. It is null before onViewCreated, after
     * onDestroyView, and whenever the toolbar or button is missing.
     */
    private TextView saveButton;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = getToolbar();
        // With no toolbar, nothing is wired, and the toolbar can never trigger save().
        saveButton = toolbar != null ? (TextView) toolbar.findViewById(R.id.toolbar_cancel) : null;
        if (saveButton != null) {
            saveButton.setText(R.string.save);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(v -> save());
            // Marks this screen as the owner, using the button's own id as the tag key.
            // onDestroyView compares against this tag before clearing anything.
            saveButton.setTag(R.id.toolbar_cancel, this);
        }
    }

    @Override
    public void onDestroyView() {
        // The toolbar outlives this view, so its button must not call a closed screen; a screen
        // opened meanwhile may have taken the button over already.
        if (saveButton != null && saveButton.getTag(R.id.toolbar_cancel) == this) {
            saveButton.setOnClickListener(null);
            saveButton.setTag(R.id.toolbar_cancel, null);
            saveButton.setVisibility(View.GONE);
        }
        // Cleared even when another screen owns the button, so this fragment holds no view
        // reference once its view is gone.
        saveButton = null;
        super.onDestroyView();
    }

    /**
     * Saves what the screen shows.
     */
    protected abstract void save();

    /**
     * Called once the values are saved: tells the user and closes the screen.
     */
    protected void onSaved() {
        // The save can finish after the fragment has lost its context, so the toast is skipped
        // then. Popping happens only while the fragment is added, because getParentFragmentManager
        // throws when it is not attached to a manager.
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();
        }
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
