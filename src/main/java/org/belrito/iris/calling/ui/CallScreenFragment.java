/*
 * Hosts the in-call screen as a plain fragment: it inflates the call screen layout and puts a
 * CallFragment into its container as a child, only on a fresh creation.
 */
package org.belrito.iris.calling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.call.CallFragment;
import com.bt.btcloudvoice.R;

/**
 * The in-call screen in the home screen's content frame; the activity hides its toolbar while it
 * is shown.
 */
public class CallScreenFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager already holds the restored CallFragment.
        if (savedInstanceState == null) {
            // commitAllowingStateLoss lets the transaction go through even after the host's state
            // was saved, instead of throwing.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.callScreenContainer, new CallFragment())
                    .commitAllowingStateLoss();
        }
    }
}
