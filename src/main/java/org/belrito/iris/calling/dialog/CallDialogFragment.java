/*
 * Shows the in-call screen as a frameless dialog. It only hosts the screen: it inflates the call
 * screen layout and places a CallFragment in that layout's container as a child fragment.
 */
package org.belrito.iris.calling.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.activity.call.CallFragment;
import com.bt.btcloudvoice.R;

/**
 * The in-call screen in a full screen dialog over the home screen (tag "calldialogfragment").
 */
public class CallDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so the frameless style and theme are set before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the earlier CallFragment by itself,
        // and replacing it again would drop that instance's state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.callScreenContainer, new CallFragment())
                    .commitAllowingStateLoss();
        }
    }
}
