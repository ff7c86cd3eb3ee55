package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.directory.Contact2;
import com.bt.btcloudvoice.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.events.SessionState;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChangePasswordFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.SavedContactsSyncer;
import org.belrito.iris.voicemail.VoiceMailFragment;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener
                                                                , ActivityListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
                                                                , ItemAdapter.ItemClickListener, EventListener {

    private static final String TAG = "HomeScreenActivity";
    MenuItem searchMenuItem;
    private ItemAdapter menuAdapter;
    private TextView notificationText;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    private ArrayList<NavLink> menuItems;
    private boolean isStopping;
    private MenuCheckedChangeListener checkedChangeListener;
    private SessionState locationListener;
    private String currentTitle = null;
    private Handler handler = new Handler();
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
    private BroadcastReceiver callReceiver;
    private BroadcastReceiver callReceiver2;
    private BroadcastReceiver presenceReceiver;
    private BroadcastReceiver backStackReceiver;
    private BroadcastReceiver dialogReceiver;
    private Runnable deferredTask;

    public void showSplitView(Bundle bundle) {
       // A split view is only created again when none exists or its dialog is not showing;
       // otherwise the open dialog is updated with the new bundle.
       SplitViewFragment frag = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
       if (frag == null || frag.getDialog() == null || !frag.getDialog().isShowing()) {
          Logger.info(TAG, "Launching SplitViewFragment");
          frag = new SplitViewFragment();
          frag.setArguments(bundle);
          FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
          fts.add(frag, "SplitViewFragment");
          // State loss is allowed so the split view can open even after the activity has saved its
          // state.
          fts.commitAllowingStateLoss();
       } else {
          frag.showSplitView(bundle);
       }
    }

    public void showCallsFragment(Bundle bundle, FragmentManager fragMgr) {
       popBackStackToTag(CallHistoryFragment.TAG);
       resetNavigation();
       if (bundle == null) {
    	   bundle = new Bundle();
       }
       // On tablets with a different landing page, a bundle without a fragmentId is sent to the
       // shared dialog with id 2004 and nothing else is shown; a bundle that already carries a
       // fragmentId falls through to the normal path.
       if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS && getResources().getBoolean(R.bool.isTablet)) {
    	   if (bundle.getInt("fragmentId", -1) == -1) {
    		   bundle.putInt("fragmentId", 2004);
    		   showCommonDialog(bundle);
    		   return;
    	   }
       }
       
       if (fragMgr == null) {
          fragMgr = getSupportFragmentManager();
       }
       FragmentTransaction ft = fragMgr.beginTransaction();

       int containerId;
       Fragment callsFragment = null;
       currentTitle = "Conversation Summary";
       Analytics.getInstance().trackScreen(currentTitle);

       // With recent calls as the landing page, the history lives in the side menu frame with no
       // animation; otherwise it slides into the content frame.
       if(getLandingPageType()==DeploymentModel.TargetType.RECENT_CALLS){
    	   resetNavigation();
           ft.setTransition(FragmentTransaction.TRANSIT_NONE);
           containerId = R.id.menu_frame;
       }else{
    	   ft.setCustomAnimations(R.anim.slide_in_right,
                   R.anim.slide_out_left,
                   R.anim.slide_in_left,
                   R.anim.slide_out_right );
    	   containerId = R.id.content_frame;
       }

       // An existing CallHistoryFragment is reused as-is, so the new bundle is only applied when a
       // fresh fragment is created.
       callsFragment = fragMgr.findFragmentByTag(CallHistoryFragment.TAG);
       if (callsFragment == null) {
          Logger.debug(TAG, "CallsFragment not found");
          callsFragment = new CallHistoryFragment();
          callsFragment.setArguments(bundle);
       } else {
          Logger.debug(TAG, "CallsFragment found");
       }
       
       // The back stack entry shares the fragment tag, which is what popBackStackToTag above
       // relies on to return here.
       ft.addToBackStack(CallHistoryFragment.TAG);
       ft.replace(containerId, callsFragment, CallHistoryFragment.TAG);
       ft.commitAllowingStateLoss();
       invalidateOptionsMenu();

    }

    public void openFeature(int menuId, int itemId, FragmentManager fragMgr, View view){
    	Logger.info(TAG, "Launching Support Links fragment");
    	FragmentTransaction ft;

        if (fragMgr == null) {
        	ft = getSupportFragmentManager().beginTransaction();
        	ft.setCustomAnimations(R.anim.slide_in_right,
                   R.anim.slide_out_left,
                   R.anim.slide_in_left,
                   R.anim.slide_out_right);

        	// Only trim the back stack when Directory is not already showing; a Directory screen
        	// keeps its own stack so features opened from it can return to it.
        	if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)) {
	        	// Tablets keep two base entries on the back stack and phones one, so popping stops
	        	// at that floor: with five entries on a tablet, three pops leave two.
	        	int initFragCount = AppUtils.isTablet() ? 2 : 1;
	        	while (getSupportFragmentManager().getBackStackEntryCount() > initFragCount) {
	        		// A pop can throw IllegalStateException once state is saved; the loop swallows
	        		// it and re-checks the count, so it keeps trying until the count reaches the
	        		// floor.
	        		try {
	        			getSupportFragmentManager().popBackStackImmediate();
	        		}catch (IllegalStateException e){

                    }
	        	}
        	}

        } else {
        	ft = fragMgr.beginTransaction();
        }

    	Fragment fragment = null;
    	String backStackTag = null;
    	// itemId is the feature id of the selected navigation entry
    	switch(itemId){
        case 1005:
            Logger.info(TAG, "Launching Favories fragment");
            fragment = new FavoritesFragment();
            ft.replace(R.id.content_frame, fragment, FavoritesFragment.TAG);
            backStackTag = FavoritesFragment.TAG;
            clearAccessibilityImportant();
            break;

        case 1006:
            Logger.info(TAG, "Launching Groups fragment");
            fragment = new GroupsFragment();
            ft.replace(R.id.content_frame, fragment, GroupsFragment.TAG);
            backStackTag = GroupsFragment.TAG;
            clearAccessibilityImportant();
            break;

        case 1007:

            Logger.info(TAG, "Launching Directory fragment");
            fragment = new DirectoryFragment();
            ft.replace(R.id.content_frame, fragment, DirectoryFragment.TAG);
            backStackTag = DirectoryFragment.TAG;
            clearAccessibilityImportant();
            break;

        case 1015:
            Logger.info(TAG, "Launching Preferences fragment");
            fragment = new DetailFragment();
            ft.replace(R.id.content_frame, fragment, DetailFragment.TAG);
            backStackTag = DetailFragment.TAG;
            clearAccessibilityImportant();
            break;

        case 1021:
            Logger.info(TAG, "Clicked on Signout option");
            BwksManager.getInstance().logout(this);
            break;
        case 1019:
            Logger.info(TAG, "Launching About fragment");
            fragment = new AboutFragment();
            getNavigator().showFragment(fragment, AboutFragment.TAG);
            backStackTag = AboutFragment.TAG;
            break;
        case 1010:
            Logger.info(TAG, "Launching Call History fragment");

            // Call history builds and commits its own transaction, so this case returns before the
            // shared transaction below is committed.
            showCallsFragment((Bundle)null, (FragmentManager) null);
            clearAccessibilityImportant();
            return;

        case 1001:
        	Logger.info(TAG, "Launching Messages fragment");
			showMessages();
            return;

        case 1002:
        	Logger.info(TAG, "Launching Call My Room fragment");
        	// A callable room shows a context menu to choose the call type; otherwise it dials the
        	// room card straight away.
        	Contact2 myRoom = ContactsManager.getInstance().getCurrentUser();
            if (DialManager.getInstance().isCallable(myRoom)) {
                // The view is registered only for the time the menu opens, so normal clicks on it
                // never raise a context menu.
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
            } else {
                DialManager.getInstance().dialWithVCard(this, myRoom, 1);
            }
            break;

        case 1009:
            Logger.info(TAG, "Launching DialPad fragment");
            fragment = new DialPadFragment();
            ft.replace(R.id.content_frame, fragment, DialPadFragment.TAG);
            backStackTag = DialPadFragment.TAG;
            clearAccessibilityImportant();
            break;
        case 1014:
            Logger.info(TAG, "Launching Personal Assistant fragment");
            fragment = new PersonalAssistantFragment();
            ft.replace(R.id.content_frame, fragment, PersonalAssistantFragment.TAG);
            backStackTag = PersonalAssistantFragment.TAG;
            break;
        case 1017:
        	Logger.info(TAG, "Launching Update Password fragment");
            fragment = null;
            showChangePasswordFragment();
            break;
        case 1013:
            Logger.info(TAG, "Launching Call Forward fragment");
            fragment = new CallForwardFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("call_fwd_id", 201);
            fragment.setArguments(bundle);
            ft.replace(R.id.content_frame, fragment, CallForwardFragment.TAG);
            backStackTag = CallForwardFragment.TAG;
            break;

        case 1034:
            Logger.info(TAG, "Launching Call Settings fragment");
            fragment = new WebCallSettingsFragment();
            ft.replace(R.id.content_frame, fragment, WebCallSettingsFragment.TAG);
            backStackTag = DirectoryFragment.TAG;
            break;
        case 1020:
            Logger.info(TAG, "Launching Help WebPage");
            AppUtils.openHelpPage();
            break;
        case 1018:
        	Logger.info(TAG, "Launching Support Links fragment");
        	ConfigDetailsBean configDetails = getConfigDetails();
        	if (configDetails != null) {
            	LinkBean linkbean = configDetails.getLinkBean();
            	if (linkbean != null && linkbean.getType().equals("direct")) {
            		// menuId indexes menuItems directly, so it must be the position of the clicked
            		// row in that list or the wrong link is used.
            		LinkBean.Link linkNav = menuItems.get(menuId).getLink();
            		if (linkNav == null || linkNav.getUrl() == null) {
            			return;
            		}

            		// Targets "main" and "csw" open in place; any other target, including null,
            		// goes through the contact details fetch instead.
            		if (linkNav.getTarget() != null &&
    						(linkNav.getTarget().equalsIgnoreCase("main") || linkNav.getTarget().equalsIgnoreCase("csw"))) {
    					openLink(linkNav);
    		        } else {
    		            fetchContactDetails(linkNav, true, true);
    		        }
    		        return;
            	} else {
            		fragment = new SupportLinksFragment();
                    ft.replace(R.id.content_frame, fragment, SupportLinksFragment.TAG);
                    backStackTag = SupportLinksFragment.TAG;
            	}
            }
            break;
        case 1025:
        	Logger.info(TAG, "Clicked on voice mail option");
        	if (CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
        		fragment = new VoiceMailFragment();
                ft.replace(R.id.content_frame, fragment, VoiceMailFragment.TAG);
                backStackTag = VoiceMailFragment.TAG;
        	} else { // Without visual voice mail, dial the voice mail center number
        		// The manager must be initialized before the voice mail center number can be read;
        		// if not, the choice does nothing.
        		if (CallingModuleManager.isManagerInitialized()) {
        			String vcn = CallingModuleManager.getInstance().getVoiceMailCenterNumber();
        			DialManager.getInstance().dialNumber(this, vcn, 1);
        		}
        	}

            clearAccessibilityImportant();
            break;
        case 1029:
        	 Logger.info(TAG, "Clicked on call pull option");
        	 requestCallPull(false);
            break;
        case 1031:
            launchFeatureFragment();
            break;
        case 1032:
            // The drawer is closed first so the profile screen is not opened behind it.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            launchUserProfile();
            break;
        case 1033:
            launchSecondaryFragment();
            break;
        default:
            break;
    	}
    	// Only features that set a tag here are added to the back stack; cases that dial, sign
    	// out, open a page or return early leave the transaction without a back stack entry.
    	if (backStackTag != null) {
    	    ft.addToBackStack(backStackTag);
        }
        // Try to collapse the search action view.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
    	// The transaction is committed even when no case changed it, so a dialing or sign-out
    	// choice still runs an empty commit; it allows state loss so it works after
    	// onSaveInstanceState.
    	ft.commitAllowingStateLoss();
    }

   	public void showChangePasswordFragment() {
   		Fragment fragment = new ChangePasswordFragment();
		getNavigator().showFragment(fragment, ChangePasswordFragment.TAG);
   	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shortcut_more_layout:
                Logger.debug(TAG, "Onclick of More");
                drawerLayout.closeDrawers();
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                break;
            case R.id.more:
            case R.id.notificationPanel:
            	toggleSlidingLayerOnUi();
            	startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.toolbar_cancel:
                dismissSearchPanel(false);
                break;
            case R.id.cancel:
            	toggleSlidingLayerOnUi();
                break;
            case R.id.presence_container:
            	if (!NetworkState.getInstance().isConnected(this) || !AppUtils.isSignedIn()) {
                    launchUserProfile();
                } else {
                	launchFeatureFragment();
                }
                break;
            case R.id.call_progress_bar:
                if (CallingModuleManager.getInstance().hasActiveCall()) {
                    CallingModuleManager.getInstance().showSecondCallDialog();
                }
                break;
            case R.id.shortcut_pull_call_layout:
            	drawerLayout.closeDrawers();
            	requestCallPull(false);
            	break;
            case R.id.callRoomId:
            	drawerLayout.closeDrawers();
            	refreshHttpData();
            	Contact2 myRoom = ContactsManager.getInstance().getCurrentUser();
                if (DialManager.getInstance().isCallable(myRoom)) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    DialManager.getInstance().dialWithVCard(this, myRoom, 1);
                }
                break;
            case R.id.joinRoomId:
            	drawerLayout.closeDrawers();
              refreshHttpData();
            	joinRoomFromSideMenu();
            	break;
            case R.id.slider_header:
              if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
              }
              launchUserProfile();
              break;
            case R.id.sliderNotificationPanel:
              if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
              }
              startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
              break;
            default:
                break;
        }
    }

   	@Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.shortcut_call_room_layout:
            // A long press dials the user's room card with option 4097, unlike the plain call a
            // short press makes.
            case R.id.callRoomId:
            	drawerLayout.closeDrawers();
            	Contact2 myRoom = ContactsManager.getInstance().getCurrentUser();
            	DialManager.getInstance().dialWithVCard(this, myRoom, 4097);
                return true;
            default:
                return false;
        }
    }

	/**
	 * Runs before sign-out hands over to the app; every step is inside one try so a failure is
	 * logged and the rest of sign-out still proceeds, though steps after the failing one are
	 * skipped.
	 */
	private void cleanUpOnLogout() {

		Logger.debug(TAG, "[logout] HomeScreenActivity cleanUpData Started");

		try {
			// The list is only cleared when an adapter exists, since the presence update that
			// follows redraws through it.
			if(menuAdapter != null && menuItems != null) {
				menuItems.clear();
				postUpdatePresence();
			}

			final MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
			if(messagesFragment != null) {
			  messagesFragment.clearMessages();
			}

			// A WebView must be created on the UI thread, so cache clearing is posted there.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HomeScreenActivity.this.clearWebViewCache();
				}
			});

			clearCookies();

            unregisterLocalReceiver(callReceiver2);
            unregisterLocalReceiver(callReceiver);
            unregisterLocalReceiver(dialogReceiver);
            unregisterLocalReceiver(presenceReceiver);
            // The back stack receiver goes through the tracked path, unlike the four local
            // receivers above it.
            unregisterReceiverTracked(backStackReceiver);

		} catch (Exception e) {
			Logger.error(TAG, "[logout] " + e.getMessage(), e);
		}

		Logger.debug(TAG, "[logout] HomeScreenActivity cleanUpData Completed");
	}

	private void clearWebViewCache() {
		new WebView(this).clearCache(true);
	}

	@SuppressWarnings("deprecation")
    private void clearCookies()
    {
    	try {
    		// From API 22 the cookie manager clears and flushes by itself; older releases need a
    		// CookieSyncManager started around the removal and synced after.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
    			Logger.debug(TAG, "clear cookies above lollipop");
    			CookieManager.getInstance().removeAllCookies(null);
    			CookieManager.getInstance().flush();
    		} else {
    			Logger.debug(TAG, "clear cookies below lollipop");
    			CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(this);
    			cookieSyncMngr.startSync();
	
    			CookieManager cookieManager=CookieManager.getInstance();
    			cookieManager.removeAllCookie();
    			cookieManager.removeSessionCookie();
	
    			cookieSyncMngr.stopSync();
    			cookieSyncMngr.sync();
    		}
		} catch (Exception e) {
			Logger.error(TAG, "Error while clearing cookies", e);
		}
    }

	public boolean isSigningOut() {
		return isStopping;
	}

	public void signOut(boolean reAuth) {
    	// The flag is set before cleanup so the back stack listener stops updating toolbars while
    	// fragments are torn down.
    	isStopping = true;
    	Logger.debug(TAG, "[logout] Signing out...");
    	cleanUpOnLogout();
		IrisApp app = (IrisApp) AppUtils.getApplicationInstance();
		app.performSignOut(reAuth, this);
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// A menu item can carry a number in its intent; when it has none, the call goes to the
		// user's own room.
		Intent intent = item.getIntent();
		String destination = null;
		if (intent != null && intent.hasExtra("callingNumber")) {
			destination = intent.getStringExtra("callingNumber");
		}
		switch (item.getItemId()) {

		case R.id.voice_call:
			Logger.debug(TAG, "Establishing voice call");
			// An empty number counts as absent, so the room is dialled instead.
			if (!TextUtils.isEmpty(destination)) {
				DialManager.getInstance().dialNumber(this, destination, 1);
			} else {
				Contact2 myRoom = ContactsManager.getInstance().getCurrentUser();
				DialManager.getInstance().dialWithVCard(this, myRoom, 1);
			}
			break;
		case R.id.video_call:
			Logger.debug(TAG, "Establishing video call");
			if (!TextUtils.isEmpty(destination)) {
				DialManager.getInstance().dialNumber(this, destination, 2);
			} else {
				Contact2 myRoom = ContactsManager.getInstance().getCurrentUser();
				DialManager.getInstance().dialWithVCard(this, myRoom, 2);
			}
			break;
		case R.id.copyGuestJoinLink:
			Logger.debug(TAG, "Onclick of Copy Guest Join Link");
			String guestInvitation = MucInfoHelper.getInstance().getGuestJoinLink();
			if (!TextUtils.isEmpty(guestInvitation)) {
				AppUtils.copyToClipboard(this, guestInvitation);
			} else {
				Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.emailMyRoomInvitation:
			Logger.debug(TAG, "Onclick of Email My Room Invitation");
			String roomInvitation = MucInfoHelper.getInstance().getRoomInvitation();
			if (!TextUtils.isEmpty(roomInvitation)) {
				AppUtils.sendEmail(this, String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name)), roomInvitation, null, null);
			} else {
				Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.copyMyRoomInvitation:
			Logger.debug(TAG, "Onclick of Copy My Room Invitation");
			String myInvitation = MucInfoHelper.getInstance().getRoomInvitation();
			if (!TextUtils.isEmpty(myInvitation)) {
				AppUtils.copyToClipboard(this, myInvitation);
			} else {
				Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		// Every item is reported as handled, including ones this switch does not know.
		return true;
	}

	public void syncSavedContacts() {
		new SavedContactsSyncer(this).sync();
		// Runs the deferred task after 20 seconds
		handler.postDelayed(deferredTask, 20000L);
	}

	public void refreshHomeScreen() {
		// Posting delays the refresh to a later pass on the handler's thread, so callers need not
		// be on it.
		handler.post(new Runnable() {

			@Override
			public void run() {
				initHomeScreen();
			}
		});
	}

	private void initHomeScreen() {
		// Room buttons are only refreshed while the drawer is open and visible.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			updateRoomButtons();
		}
		refreshRecentCalls(false);
		updateSliderMenu();

		recyclerView.setAdapter(menuAdapter);

		// Voice mail is only refreshed when the data is older than one hour.
		CallingModuleManager.getInstance().refreshVoiceMailIfStale(TimeUnit.HOURS.toMillis(1));
        updateCallStateIndicator(true, this, -1);
        // A new back stack listener is added on each refresh, so repeated refreshes add listeners
        // that all run on every change.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				if (!isStopping) {
					Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
					
					// When the content frame is empty the toolbar follows the side menu fragment;
					// titles are only updated for content fragments.
					if (isContentFragmentGone()) {
						Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
						updateToolbarForFragment(menuFragment);
					} else {
						updateToolbarForFragment(currentFragment);
						updateToolbarTitles((TextView) toolbar.findViewById(R.id.toolbar_subtitle) , (TextView) toolbar.findViewById(R.id.toolbar_title));
					}
					
					Logger.debug(TAG, "onBackStackChange " + currentFragment);
					// The menu refresh is posted so it runs after the back stack change has
					// finished.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							refreshMenu();
							
						}
					});
				}

			}
			
			private void refreshMenu() {
				refreshMenuFragment();
			}
		});
	}

}
