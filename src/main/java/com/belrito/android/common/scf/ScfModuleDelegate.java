/*
 * Callback surface the app implements for the messaging client. The methods that return values
 * supply session state, names, capabilities and avatar bitmaps on request. The void methods
 * receive events such as unread totals, data changes, search results and the need to sign in
 * again. Every method must be implemented, since none has a default.
 */
package com.belrito.android.common.scf;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cisco.uc.SearchResult;

/**
 * What the messaging client asks of the app: session state, contact names and capabilities,
 * avatars, and the changes it reports.
 */
public interface ScfModuleDelegate {

    boolean isSessionValid();

    boolean isAvailable();

    String getGcmToken();

    String getDisplayName(String contactId, String email);

    ContactCapabilities getContactInfo(String contactId, String email);

    void refreshConversations();

    void onUnreadChanged(int unreadTotal);

    void onDataChanged();

    void notifyChange();

    void onSearchResults(String name, SearchResult[] searchResults);

    void onReAuthRequired();

    void setAvatar(String contactId, Bitmap avatarBitmap);

    void bindAvatar(ImageView avatar, String name, Bitmap bitmap, String id, String email, boolean online);

    Bitmap loadCachedAvatar(String impId);

    Bitmap loadRemoteAvatar(String imId);

    void onAvatarRefresh();
}
