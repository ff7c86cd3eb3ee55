package org.belrito.iris.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * Base of the app's screens: the content layout, the status bar colour, work held until the
 * screen is resumed, the navigation helper, the common dialogs and the screen's state.
 */
public class BaseActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Work asked for while the screen was not resumed; it runs at the next onResume.
    private final List<Runnable> readyTasks = new ArrayList<>();
    private final AppState appState = new AppState();
    private NavigationHelper navigationHelper;
    private boolean callDialogActive;

    /**
     * Creates the screen and sets its layout; subclasses call this from onCreate in place of
     * super.onCreate.
     */
    protected void setContentLayout(int layoutResId, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
    }

    /**
     * Looks up the screen's views; rootView is where to look, or null for the whole window.
     */
    public void getUiControls(View rootView) {
    }

    public void setStatusBarColor(int colorResId) {
        getWindow().setStatusBarColor(BrandingHelper.resolveColor(this, colorResId));
    }

    /**
     * Runs the task now while the screen is resumed, otherwise at its next onResume.
     */
    public void runWhenReady(Runnable task) {
        if (appState.isActive()) {
            task.run();
        } else {
            readyTasks.add(task);
        }
    }

    public void runDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appState.active = true;
        List<Runnable> tasks = new ArrayList<>(readyTasks);
        readyTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        appState.active = false;
        super.onPause();
    }

    public NavigationHelper getNavigationHelper() {
        if (navigationHelper == null) {
            navigationHelper = new NavigationHelper(this);
        }
        return navigationHelper;
    }

    public AppState getAppState() {
        return appState;
    }

    public PrimaryWebFragment getPrimaryWebFragment() {
        return (PrimaryWebFragment) getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
    }

    /**
     * An alert with the title, the message and an OK button.
     */
    public void showErrorDialog(String title, String message) {
        AppUtils.showAlertDialog(this, title, message, getString(R.string.ok), null, null);
    }

    /**
     * Set while a call dialog of the calling module is showing over this screen.
     */
    public void setCallDialogActive(boolean active) {
        callDialogActive = active;
    }

    /**
     * Whether the screen is resumed, and whether the landing page was changed so the screen must
     * show it again.
     */
    public static class AppState {

        private boolean active;
        private boolean landingPageChanged;

        public boolean isActive() {
            return active;
        }

        public boolean isLandingPageChanged() {
            return landingPageChanged;
        }

        public void setLandingPageChanged(boolean landingPageChanged) {
            this.landingPageChanged = landingPageChanged;
        }
    }
}
