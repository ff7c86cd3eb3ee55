/*
 * Wraps the activity's support fragment manager: screens replace whatever is in the content frame
 * with slide animations and go on the back stack, and dialogs are added as fragments without a
 * container.
 */
package org.belrito.iris.activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bt.btcloudvoice.R;

/**
 * Opens screens in the activity's content frame and shows dialog fragments. The busy flag marks
 * a navigation that still has to be set right.
 */
public class NavigationHelper {

    private final FragmentActivity activity;
    /**
     * Only stored here; nothing in this class reads it, callers set and check it.
     */
    private boolean busy;

    NavigationHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Slides the fragment into the content frame and puts it on the back stack under its tag.
     */
    public void showFragment(Fragment fragment, String tag) {
        // commitAllowingStateLoss lets this run even after the activity saved its state; such a
        // transaction is not restored if the activity is recreated.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public void showDialog(DialogFragment dialog, String tag) {
        showDialog(dialog, activity.getSupportFragmentManager(), tag);
    }

    public void showDialog(DialogFragment dialog, FragmentManager fragmentManager, String tag) {
        // Added without a container view, so the fragment appears only as its dialog.
        fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
