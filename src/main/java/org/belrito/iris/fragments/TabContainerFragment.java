package org.belrito.iris.fragments;

/**
 * A screen that shows other screens as its tabs. A screen inside one leaves the toolbar title to
 * it.
 */
public class TabContainerFragment extends BaseFragment {
}
