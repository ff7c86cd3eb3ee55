/*
 * Subclasses supply their view through createContentView, and the toolbar helpers act on the
 * toolbar found in that view, so they only work once the view exists. Event listeners go to the
 * shared ErrorLogManager instance. Notifications are turned into long toasts that are posted to
 * the UI thread.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.util.AppUtils;

/**
 * Base of the dialogs that host screens (full screen on phones, floating on tablets). A dialog
 * has its own toolbar (R.id.content_tool_bar in its layout), and the BaseFragment screens inside
 * it fill that toolbar through the helpers here.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates, so subclasses override createContentView rather than onCreateView. The
        // default null leaves the dialog with no content view.
        return createContentView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the dialog's view. None by default.
     */
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * The dialog's toolbar, or null before its view exists.
     */
    public Toolbar getToolBar() {
        // Looked up on every call rather than cached, so it always follows the dialog's current
        // view.
        return getView() != null ? (Toolbar) getView().findViewById(R.id.content_tool_bar) : null;
    }

    /**
     * Replaces the toolbar's menu with the given menu resource.
     */
    public void inflateMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        // Clearing first means a repeated call replaces the items instead of adding them a second
        // time.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    /**
     * Shows the icon, tinted like the toolbar text, as the toolbar's navigation button. A null
     * listener closes the dialog.
     */
    public void setNavigationIcon(Toolbar toolbar, int iconRes, View.OnClickListener listener) {
        toolbar.setNavigationIcon(AppUtils.getTintedDrawable(iconRes, R.color.PrimaryText));
        // A null listener is replaced by one that dismisses this dialog.
        toolbar.setNavigationOnClickListener(listener != null ? listener : v -> dismiss());
    }

    /**
     * Makes the toolbar's navigation button the dialog's close button.
     */
    protected void showCloseButton() {
        // Must run after the view is created: before that getToolBar returns null, and the calls
        // below need a toolbar.
        Toolbar toolbar = getToolBar();
        setNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
        toolbar.setNavigationContentDescription(getString(R.string.close));
    }

    /**
     * The activity tells every screen whether data can be refreshed now (see CommonFragment). A
     * dialog has no refresh action of its own; the screens inside it are told one by one.
     */
    public void setRefreshEnabled(boolean enabled) {
    }

    /**
     * Starts delivering the app's notifications to the listener.
     */
    public void addEventListener(EventListener listener) {
        // Pair each call with removeEventListener for the same listener to stop delivery.
        ErrorLogManager.getInstance().addListener(listener);
    }

    public void removeEventListener(EventListener listener) {
        ErrorLogManager.getInstance().removeListener(listener);
    }

    /**
     * The dialog covers the activity's notification bar, so a notification is shown over the
     * dialog instead. Safe to call from any thread.
     */
    public void handleNotification(AppNotification appNotification) {
        FragmentActivity activity = getActivity();
        // A null notification is dropped, and so is any notification that arrives after the dialog
        // has left its activity.
        if (activity != null && appNotification != null) {
            // The activity is held in a local, so the toast still uses it if the dialog detaches
            // before the task runs.
            activity.runOnUiThread(() -> Toast.makeText(activity, appNotification.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
