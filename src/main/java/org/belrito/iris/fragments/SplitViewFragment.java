/*
 * Dialog with two panes whose content is placed by the home screen activity and by this fragment
 * through the child fragment manager. onViewCreated shows a close button and, on first creation
 * only, posts showSplitView, which dispatches on "fragmentId". The query methods look the panes up
 * by id or tag, and collapse empties the detail pane.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The two-pane dialog that shows messages on tablets whose landing page is not messaging: a list
 * pane (R.id.menu_frame) and a detail pane (R.id.content_frame). "fragmentId" says what to show:
 * 2008 the messages list, with the chat in "details" if there is one; 2009 a chat; 2005 the guest
 * requests.
 */
public class SplitViewFragment extends BaseDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame around the dialog, styled by the app's dialog theme.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_split_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showCloseButton();
        // After a restore the child fragment manager brings back the panes' fragments itself, so
        // showing them again would add duplicates.
        if (savedInstanceState == null && getArguments() != null) {
            // Posted so it runs after onViewCreated has returned.
            view.post(() -> showSplitView(getArguments()));
        }
    }

    /**
     * Shows what the arguments name in the panes of this dialog.
     */
    public void showSplitView(Bundle arguments) {
        // A call that arrives after the dialog was removed, including the posted one, is ignored.
        if (!isAdded()) {
            return;
        }
        // Any host other than the home screen activity throws ClassCastException here.
        HomeScreenActivity activity = (HomeScreenActivity) requireActivity();
        FragmentManager fragmentManager = getChildFragmentManager();
        // A missing id reads as -1, which like any unknown id shows nothing.
        switch (arguments.getInt("fragmentId", -1)) {
            case 2008:
                activity.showMessagesFragment(arguments, fragmentManager);
                // With a "details" bundle the chat it describes opens beside the list.
                if (arguments.getBundle("details") != null) {
                    showChat(arguments.getBundle("details"));
                }
                break;
            case 2009:
                showChat(arguments);
                break;
            case 2005:
                activity.showGuestRequestsFragment(arguments, fragmentManager);
                break;
            default:
                break;
        }
    }

    /**
     * The chat goes straight into the detail pane. Going through the activity's launchMainFragment
     * would send it back here while the list pane shows messages.
     */
    private void showChat(Bundle arguments) {
        Fragment chat = new ModalFragment();
        chat.setArguments(arguments);
        // replace drops whatever was in the detail pane, so only one chat shows at a time.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_frame, chat, ModalFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Whether the list pane shows the screen with this tag.
     */
    public boolean isShowingFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.menu_frame);
        // Only the list pane is checked; a match in the detail pane returns false.
        return fragment != null && tag.equals(fragment.getTag());
    }

    /**
     * Whether a screen with this tag is visible in either pane.
     */
    public boolean isTagShown(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        // Unlike isShowingFragment this finds the tag in either pane but also requires the
        // fragment to be visible.
        return fragment != null && fragment.isVisible();
    }

    /**
     * Removes the detail pane's screen, leaving only the list.
     */
    public void collapse() {
        Fragment detail = getChildFragmentManager().findFragmentById(R.id.content_frame);
        if (detail != null) {
            // Committed now so the pane is already empty when collapse returns.
            getChildFragmentManager().beginTransaction().remove(detail).commitNowAllowingStateLoss();
        }
    }
}
