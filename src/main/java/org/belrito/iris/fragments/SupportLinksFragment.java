/*
 * Builds a list of links from the stored configuration each time the view is created and opens the
 * tapped one through the home screen activity. The links list and the labels list are filled in
 * step, so a row's position indexes both.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * The configuration's enabled web links, listed by their reference (or their address when they
 * have none). A link whose target is "main" opens in the web link view; any other goes through
 * the activity, which fills its tags and opens it.
 */
public class SupportLinksFragment extends BaseFragment {

    public static final String TAG = "SupportLinksFragment";

    /**
     * Parallel to the adapter's labels: entry i is the link behind row i.
     */
    private final List<LinkBean.Link> links = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.support_links), null, null, null, null);
        // Cleared because onViewCreated runs again for each new view, and appending again would
        // misalign rows and links.
        links.clear();
        List<String> labels = new ArrayList<>();
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        LinkBean linkBean = config != null ? config.getLinkBean() : null;
        if (linkBean != null && linkBean.getLinks() != null) {
            for (LinkBean.Link link : linkBean.getLinks()) {
                // Disabled links and links without an address are left out of both lists.
                if (link.isEnabled() && !TextUtils.isEmpty(link.getUrl())) {
                    links.add(link);
                    // A link with an empty reference is labelled by its address.
                    labels.add(TextUtils.isEmpty(link.getRef()) ? link.getUrl() : link.getRef());
                }
            }
        }
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.emptyText));
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, row, position, id) -> openLink(links.get(position)));
    }

    private void openLink(LinkBean.Link link) {
        HomeScreenActivity activity = (HomeScreenActivity) requireActivity();
        // The target is compared ignoring case, so "Main" also matches; a null target takes the
        // other branch.
        if ("main".equalsIgnoreCase(link.getTarget())) {
            activity.showWebLinkView(link);
        } else {
            // Both flags are true here, where PrimaryWebFragment.reload passes false for both.
            activity.fetchContactDetails(link, true, true);
        }
    }
}
