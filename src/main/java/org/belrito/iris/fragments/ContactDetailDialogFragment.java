/*
 * Shows a contact's details inside a frameless dialog with a close button in the toolbar. After
 * the view is created, a posted task reads the arguments and adds a child fragment to
 * content_frame, passing it the same bundle. That child is a ListFragment when "nativeContact" is
 * true and a ContactDetailFragment otherwise. The dialog registers itself for app notifications in
 * onViewCreated, unregisters in onDestroyView, and forwards each notification to
 * handleNotification. setupViews, initListeners and initData are empty hooks that a subclass may
 * override; they run in that order.
 */
package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.Logger;
import com.bt.btcloudvoice.R;

import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

public class ContactDetailDialogFragment extends BaseDialogFragment implements EventListener {
    
    private View rootView;
    private Toolbar toolBar;
    private RelativeLayout toolBarRoot;
    /**
     * Created together with the fragment, so it posts to the looper of the thread that built the
     * fragment; showContent runs through it.
     */
    private Handler handler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(ContactDetailDialogFragment.class.getSimpleName(), "Launching ContactDetailDialogFragment");
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }
    
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        toolBarRoot = rootView.findViewById(R.id.tool_bar_root);
        toolBar = rootView.findViewById(R.id.content_tool_bar);
        toolBar.setBackgroundColor(BrandingHelper.resolveColor(getContext(), R.color.PrimaryBackground));
        // setupViews is called here with the toolbar and again in onViewCreated with the root
        // view, so an override receives both views.
        setupViews(toolBar);
        toolBar.setNavigationContentDescription(getString(R.string.close));
        getDialog().setCanceledOnTouchOutside(false);
        // The listener is null, so setNavigation falls back to a listener that dismisses the
        // dialog.
        setNavigation(AppUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon,
                R.color.PrimaryText), null);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting delays the child transaction until after the current view setup returns. If the
        // arguments bundle is null, no child is added.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getArguments();
                if (bundle != null) {
                    showContent(bundle);
                }
            }
        });
        setupViews(view);
        registerListener();
        initListeners();
        initData();
    }
    
    public void setupViews(View view) {
        
    }
    
    public void initListeners() {
        
    }
    
    public void initData() {
    }
    
    public void registerListener() {
        addEventListener(this);
    }
    
    /**
     * Each call hides the toolbar_cancel view, when the toolbar contains one, before returning the
     * toolbar.
     */
    public Toolbar getToolBar() {
        TextView toolbarCancel = (TextView) (toolBar.findViewById(R.id.toolbar_cancel));
        if (toolbarCancel != null) {
            toolbarCancel.setVisibility(View.GONE);
        }
        return toolBar;
    }
    
    /**
     * A null listener is replaced by one that dismisses this dialog, so callers can pass null to
     * get close-on-tap behaviour.
     */
    public void setNavigation(Drawable navigationIconDrawable, View.OnClickListener listener) {
        if (listener == null) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        toolBar.setNavigationIcon(navigationIconDrawable);
        toolBar.setNavigationOnClickListener(listener);
    }
    
    private void showContent(Bundle bundle) {
        Fragment detailsFragment = null;
        
        if (bundle.getBoolean("nativeContact", false)) {
            detailsFragment = new ListFragment();
        }
        else {
            detailsFragment = new ContactDetailFragment();
        }
        
        // The tag lookup stops a second child being added when a fragment with this tag already
        // exists in the child manager, for example one restored with the dialog.
        if (isAdded() && getChildFragmentManager().findFragmentByTag("ContactDetailDialogFragment") == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, detailsFragment, "ContactDetailDialogFragment");
            // Arguments can still be set here because the transaction has not run yet; it runs at
            // the commit and executePendingTransactions below.
            detailsFragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(null);
            // Allowing state loss avoids the exception a normal commit throws after state is
            // saved. executePendingTransactions then applies the add at once instead of waiting.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }
    
    
    @Override
    public void dispatchNotification(AppNotification appNotification) {
        handleNotification(appNotification);
    }
    
    @Override
    public void onDestroyView() {
        // This removal pairs with the addEventListener call in registerListener, so notifications
        // stop before the view is destroyed.
        removeEventListener(this);
        super.onDestroyView();
    }
}
