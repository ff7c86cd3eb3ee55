/*
 * Finds the toolbar a screen shows in and caches it on the first lookup. Because setToolbarTitle
 * and getTitleView both go through getToolbar, that first call decides which toolbar the screen
 * uses. setupToolbar can bind the side pane's toolbar instead, before any other lookup. For
 * toolbars the screen fills itself, setupToolbarMenu inflates main_menu and then runs
 * onPrepareOptionsMenu to filter SCREEN_ACTIONS against getMenuIds, and taps are routed through
 * onMenuItemSelected.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.fragment.CommonFragment;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Base of the app's list screens. It finds the toolbar the screen shows in and fills its menu:
 * R.menu.main_menu holds every screen's actions, hidden, and a screen shows the ones that
 * getMenuIds names.
 * <ul>
 * <li>Inside a BaseDialogFragment (tablets) the dialog's own toolbar is used, and the screen's
 * setupToolbarMenu fills it with the dialog as helper.</li>
 * <li>As the landing page in the activity's side pane (setupToolbar with "leftMenu"), the pane's
 * toolbar is used and setupToolbarMenu fills it without a helper.</li>
 * <li>Otherwise the activity's toolbar is used, whose options menu the activity inflates from
 * main_menu, and a screen in the content frame gets a back button through setNavigationButton.</li>
 * </ul>
 */
public class BaseFragment extends CommonFragment {

    /**
     * These are the only items onPrepareOptionsMenu shows or hides. An id named by getMenuIds but
     * missing here keeps the visibility it was inflated with.
     */
    private static final int[] SCREEN_ACTIONS = {
            R.id.action_delete, R.id.search_menu, R.id.action_add, R.id.action_mark,
            R.id.action_user, R.id.action_edit_group, R.id.action_settings
    };

    /**
     * Once this is non-null, getToolbar returns it and does no further setup. A null lookup result
     * is not cached, so the next call searches again.
     */
    private Toolbar toolbar;

    /**
     * The ids of the main_menu items this screen shows. None by default.
     */
    public int[] getMenuIds() {
        // A new empty array, so every screen action is hidden.
        return new int[0];
    }

    /**
     * Fills a toolbar that this screen owns: with a helper, the toolbar of the dialog the screen
     * is shown in; without, the side pane's.
     */
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment helper,
                                    Toolbar.OnMenuItemClickListener listener) {
        // Both branches clear the menu, inflate main_menu and set the listener. The dialog branch
        // does this through the helper's inflateMenu.
        if (helper != null) {
            helper.inflateMenu(toolbar, R.menu.main_menu, listener);
        } else {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(listener);
        }
        // Run directly so this toolbar's menu is filtered the same way as the activity's options
        // menu.
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    /**
     * Handles a tap on an item of a toolbar menu filled by setupToolbarMenu.
     */
    protected boolean onMenuItemSelected(MenuItem item) {
        // Taps on a toolbar the screen fills itself reach the same handler as the activity's menu.
        return onOptionsItemSelected(item);
    }

    /**
     * Shows the navigation button of the activity's toolbar for a screen in the content frame.
     * Does nothing by default.
     */
    protected void setNavigationButton(boolean show, int iconRes, View.OnClickListener listener) {
    }

    /**
     * Shows the screen actions of main_menu that getMenuIds names and hides the others. The
     * activity's own items (its search) are left alone.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int[] shown = getMenuIds();
        // An action is visible when any id from getMenuIds equals it. For example,
        // {R.id.action_add, R.id.search_menu} shows those two and hides the other five. Items
        // missing from the menu are skipped.
        for (int id : SCREEN_ACTIONS) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                boolean visible = false;
                for (int shownId : shown) {
                    visible |= shownId == id;
                }
                item.setVisible(visible);
            }
        }
    }

    /**
     * The toolbar this screen shows in, set up on the first call.
     */
    public Toolbar getToolbar() {
        if (toolbar != null) {
            return toolbar;
        }
        // A parent dialog takes priority over the activity's toolbar.
        BaseDialogFragment dialog = findParentDialog();
        if (dialog != null) {
            toolbar = dialog.getToolBar();
            setupToolbarMenu(toolbar, dialog, this::onMenuItemSelected);
        } else {
            // This can be null if the activity's layout has no such view. setToolbarTitle and
            // getTitleView then do nothing.
            toolbar = requireActivity().findViewById(R.id.content_tool_bar);
            // Only a screen placed directly in the content frame asks for a back button. With the
            // default setNavigationButton this request has no effect.
            if (getId() == R.id.content_frame) {
                setNavigationButton(true, R.drawable.action_top_nav_arrow, v -> requireActivity().onBackPressed());
            }
        }
        return toolbar;
    }

    /**
     * Like getToolbar, for a screen that can be the landing page: "target" names the landing page
     * type it is, and "leftMenu" says it then stands in the side pane, whose toolbar it fills.
     */
    public Toolbar setupToolbar(Bundle args) {
        FragmentActivity activity = requireActivity();
        // All four conditions must hold: no parent dialog, "leftMenu" true, a HomeScreenActivity,
        // and a landing page type that is the same object as "target" (compared with ==). If any
        // fails, it falls back to getToolbar. args must not be null.
        if (findParentDialog() == null && args.getBoolean("leftMenu") && activity instanceof HomeScreenActivity
                && ((HomeScreenActivity) activity).getLandingPageType() == args.getSerializable("target")) {
            // Prefers the side pane's toolbar and falls back to the content toolbar when the
            // layout has no pane toolbar.
            toolbar = activity.findViewById(R.id.menu_tool_bar);
            if (toolbar == null) {
                toolbar = activity.findViewById(R.id.content_tool_bar);
            }
            // Unlike getToolbar, this branch looks up the toolbar and refills its menu on every
            // call, overwriting the cached one.
            setupToolbarMenu(toolbar, null, this::onMenuItemSelected);
            return toolbar;
        }
        return getToolbar();
    }

    private BaseDialogFragment findParentDialog() {
        // Walks every ancestor, so a screen nested inside another fragment within a dialog still
        // finds that dialog. The nearest dialog wins.
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof BaseDialogFragment) {
                return (BaseDialogFragment) parent;
            }
        }
        return null;
    }

    /**
     * Shows the title, and the subtitle, colours and title tap listener that are not null, in the
     * toolbar's title views (or as the toolbar's own title when it has none).
     */
    public void setToolbarTitle(String title, String subtitle, Integer titleColor, Integer subtitleColor,
                                View.OnClickListener titleListener) {
        Toolbar bar = getToolbar();
        if (bar == null) {
            return;
        }
        TextView titleView = getTitleView();
        // On a toolbar without a title view, only the title is used; the subtitle, colours and
        // listener are ignored.
        if (titleView == null) {
            bar.setTitle(title);
            return;
        }
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        if (titleColor != null) {
            titleView.setTextColor(titleColor);
        }
        // Set even when null, which removes a listener left by an earlier call.
        titleView.setOnClickListener(titleListener);
        TextView subtitleView = bar.findViewById(R.id.toolbar_subtitle);
        if (subtitleView != null) {
            // A null subtitle hides the view. A null colour keeps whatever colour was set before.
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
            if (subtitleColor != null) {
                subtitleView.setTextColor(subtitleColor);
            }
        }
    }

    public TextView getTitleView() {
        Toolbar bar = getToolbar();
        return bar != null ? (TextView) bar.findViewById(R.id.toolbar_title) : null;
    }

    /**
     * The application context, or null once the screen is detached.
     */
    public Context getAppContext() {
        Context context = getContext();
        return context != null ? context.getApplicationContext() : null;
    }

    public BaseActivity getBaseActivity() {
        // Null when the host is some other activity, or when the screen is detached.
        return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
    }

    /**
     * Runs the task on the UI thread; dropped once the screen is detached.
     */
    public void runOnUiThread(Runnable task) {
        FragmentActivity activity = getActivity();
        // After detach the task is dropped, not queued.
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
