/*
 * Shows a static about screen: the toolbar title, the app's full name and a version line built
 * from AppUtils.getAppVersion.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import org.belrito.iris.util.AppUtils;

/**
 * The app's name and version.
 */
public class AboutFragment extends BaseFragment {

    public static final String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // False because the fragment manager attaches the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the title is given; the other four arguments are passed as null.
        setToolbarTitle(getString(R.string.about), null, null, null, null);
        ((TextView) view.findViewById(R.id.aboutAppName)).setText(R.string.app_full_name);
        ((TextView) view.findViewById(R.id.aboutVersion)).setText(getString(R.string.about_version, AppUtils.getAppVersion()));
    }
}
