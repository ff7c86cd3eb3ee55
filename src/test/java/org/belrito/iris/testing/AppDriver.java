/*
 * Drives the app end to end in the Robolectric sandbox, pumping the main looper while real
 * background threads run. launch builds the home screen, and nextScreen polls that activity's
 * shadow for the intent it starts. typeLogin builds a login screen from such an intent and submits
 * the form. signIn chains these steps, then builds the home screen from the intent the login
 * screen starts. Every wait goes through waitFor, so a step that times out gives back false or
 * null.
 */
package org.belrito.iris.testing;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import io.reactivex.disposables.Disposable;

/**
 * Drives the app as a user would under Robolectric: launch it, sign in on the login screen, and
 * wait while the app's background work finishes.
 */
public final class AppDriver {

    /**
     * Static helpers only; never instantiated.
     */
    private AppDriver() {
    }

    /**
     * Runs the main looper until the condition holds or about ten seconds pass; background threads
     * go on meanwhile.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10);
    }

    /**
     * The same, for about the given number of seconds.
     */
    public static boolean waitFor(BooleanSupplier condition, int seconds) {
        // Twenty 50 ms polls per second, so the default of 10 seconds gives 200 checks. Each round
        // also spends whatever time the looper's work takes, hence "about". Zero or negative
        // seconds run no round and return false at once, without idling the looper.
        for (int i = 0; i < seconds * 20; i++) {
            // Posted main-thread work runs before the condition is read, so even a condition that
            // already holds gets one idle pass first.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false, the same result as a timeout.
                return false;
            }
        }
        return false;
    }

    /**
     * Launches the home screen as Android does and returns the screen it opens next (the login
     * screen on a first launch), or null.
     */
    public static Intent launch() {
        // The device's own Android ID, which every phone has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // setup() takes the activity through create, start and resume, as a real launch would, so
        // the session check starts here.
        Activity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The session check runs on a background thread and posts the screen it opens.
        return nextScreen(home);
    }

    /**
     * Waits for the screen that the activity opens next and returns its intent, or null if none
     * opens.
     */
    public static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so the one-element array carries the intent out. Each
        // call takes the next started intent off the shadow's list, so the loop stops at the first
        // one and a later call sees the following one.
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Types the address, user and password on the login screen and presses the button; returns
     * the login screen.
     */
    public static LoginActivity typeLogin(Intent loginIntent, String address, String user, String password) {
        // Built from the intent the home screen started, so the login screen gets the same extras
        // a real launch would.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.login_server)).setText(address);
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click starts the login on the app's own code path; this method does not wait for it,
        // and callers use nextScreen for the result.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /**
     * Signs in from a first launch and opens the home screen the login leads to.
     */
    public static HomeScreenActivity signIn(StandIns standIns, String user, String password) {
        // A first launch: an earlier test's login does not sign in by itself.
        PreferenceUtil.setBooleanValue("autoLogin", false);
        // With autoLogin off above, launch() should yield the login screen's intent rather than a
        // signed-in home screen.
        LoginActivity login = typeLogin(launch(), standIns.xsiAddress(), user, password);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, nextScreen(login)).setup().get();
        // The home screen signs in once more by itself (its fast login); then its work settles.
        waitFor(AppDriver::homeLoginEnded);
        // The condition never holds, so this always idles for the full ten seconds, letting work
        // the home screen posted after its login run before the caller looks at it.
        waitFor(() -> false);
        return home;
    }

    /**
     * Null means the login has not started yet, so the result is false until the field is set and
     * disposed. The field is read by reflection, so renaming it in the initializer breaks this
     * check.
     */
    private static boolean homeLoginEnded() {
        Disposable disposable = ReflectionHelpers.getField(
                ((IrisApp) RuntimeEnvironment.getApplication()).getAppInitializer(), "loginDisposable");
        return disposable != null && disposable.isDisposed();
    }
}
