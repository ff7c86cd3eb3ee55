/*
 * Hosts one screen at a time inside a frameless dialog and leaves the choice of screen to the
 * hosting activity. For a fresh dialog, onViewCreated posts the first showContent. updateArguments
 * swaps the arguments in place and shows the new screen without recreating the dialog. showContent
 * reads "fragmentId", calls the matching activity method and always passes this dialog's child
 * fragment manager, so each screen is held by the dialog rather than by the activity. The host
 * must be a HomeScreenActivity, because showContent casts to it.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The dialog that shows a screen over the landing page on tablets. "fragmentId" names the screen:
 * 2002 dial pad, 2003 call picker, 2004 call history, 2006 settings, 2007 directory search, 2010
 * contact details, 2011 phone book contact, 2012 conference participants; any other id is a side
 * menu feature (with its menu "position"). The activity opens each screen in this dialog's own
 * content frame, through its child fragment manager.
 */
public class CommonDialogFragment extends BaseDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, because the style and theme are only read
        // when the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showCloseButton();
        // A restored dialog gets its screen back from the child fragment manager.
        if (savedInstanceState == null && getArguments() != null) {
            // Posted so the child transaction runs after onViewCreated has returned, not during
            // view creation. If the dialog is gone before the post runs, the isAdded check in
            // showContent drops the call.
            view.post(() -> showContent(getArguments()));
        }
    }

    /**
     * Shows the screen the new arguments name in place of the current one.
     */
    public void updateArguments(Bundle arguments) {
        // The held bundle is cleared and refilled, because setArguments throws once the fragment
        // is added and its state is saved. Refilling it keeps getArguments in step with the screen
        // now shown.
        if (getArguments() != null) {
            getArguments().clear();
            getArguments().putAll(arguments);
        } else {
            setArguments(arguments);
        }
        showContent(arguments);
    }

    private void showContent(Bundle arguments) {
        // A fragment that is not added has no activity or child manager to use, so the request is
        // dropped, not queued.
        if (!isAdded()) {
            return;
        }
        HomeScreenActivity activity = (HomeScreenActivity) requireActivity();
        FragmentManager fragmentManager = getChildFragmentManager();
        // A missing id gives -1, which is handled by the default branch like any other unknown id.
        int fragmentId = arguments.getInt("fragmentId", -1);
        switch (fragmentId) {
            case 2002:
                activity.showDialPad(arguments, fragmentManager);
                break;
            case 2003:
                activity.showNewCallFragment(arguments, fragmentManager);
                break;
            case 2004:
                activity.showCallsFragment(arguments, fragmentManager);
                break;
            case 2006:
                activity.showDetailFragment(arguments, fragmentManager);
                break;
            case 2007:
                // The directory screen is the only one opened without the arguments.
                activity.showDirectoryFragment(fragmentManager);
                break;
            case 2010:
                activity.showContactProfileFragment(arguments, fragmentManager);
                break;
            case 2011:
                activity.showNativeContactFragment(arguments, fragmentManager);
                break;
            case 2012:
                activity.showConferenceParticipants(arguments, fragmentManager);
                break;
            default:
                // For example, fragmentId 2005 with "position" 3 calls openFeature(3, 2005,
                // childManager, null); without "position" the position passed is -1.
                activity.openFeature(arguments.getInt("position", -1), fragmentId, fragmentManager, null);
                break;
        }
    }
}
