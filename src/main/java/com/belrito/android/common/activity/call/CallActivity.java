/*
 * The call screen activity. On creation it finishes at once if the controller holds no calls;
 * otherwise it registers itself with CallController and, on a first start only, adds a
 * HostFragment, which in turn adds CallFragment into its own FrameLayout. After a recreation the
 * fragment managers restore both fragments, so neither is added twice. onDestroy unregisters the
 * activity so the controller doesn't keep a finished screen.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.controller.CallController;
import com.bt.btcloudvoice.R;

/**
 * The call screen: hosts CallFragment, inside a holder fragment, for the call named by the int
 * extra EXTRA_CALL_ID. Closing it leaves the calls running.
 */
public class CallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallController controller = CallController.getInstance();
        if (!controller.hasCalls()) {
            finish();
            return;
        }
        // Registered so CallController.dismissCallView can finish this screen when the last call
        // ends.
        controller.setCallActivity(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new HostFragment())
                    .commit();
        }
    }

    /**
     * CallFragment's toolbar sends back as a lone key-up, which the platform does not count as a
     * back press by itself.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked key-up is a normal back press and is left to super; only an untracked one is
        // turned into onBackPressed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isTracking()) {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        CallController controller = CallController.getInstance();
        // Cleared before the activity goes away, so a later dismissCallView has nothing to finish.
        controller.setCallActivity(null);
        super.onDestroy();
    }

    /**
     * Holds CallFragment as a child, so the fragment has the parent view it sends back through.
     */
    public static class HostFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            // The fixed id lets the child transaction target this frame and lets a restored child
            // fragment find it again.
            frame.setId(R.id.callContainer);
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Only on a first creation; after recreation the child fragment manager brings
            // CallFragment back itself.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.callContainer, new CallFragment())
                        .commit();
            }
        }
    }
}
