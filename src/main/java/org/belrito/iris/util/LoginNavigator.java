/*
 * Starts the login activity in a new task that clears the current one, so the back stack keeps no
 * signed-in screens, then finishes the calling activity.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.Intent;

import org.belrito.iris.activity.LoginActivity;

/**
 * Leaves the signed-in screens for the login screen, clearing the task.
 */
public final class LoginNavigator {

    private LoginNavigator() {
    }

    public static void navigateToLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
