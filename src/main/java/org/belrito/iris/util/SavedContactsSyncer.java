/*
 * Refreshes a local cache of directory contacts. syncContacts checks the last sync time, clears
 * the contact database and starts a wildcard search over the default sources; the SearchListener
 * callbacks sort pages into enterprise and other lists, each capped at contactLimit, and request
 * more pages until enough enterprise records are loaded or results run out. finishContactSync
 * merges, sorts and saves them and records the sync time. The activity's current position acts as
 * the sync flag: 1 while running, 0 otherwise.
 */
package org.belrito.iris.util;

import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.listeners.SearchListener;

public class SavedContactsSyncer implements SearchListener
{
    private ArrayList<Contact> enterpriseContacts = new ArrayList<>();
    private ArrayList<Contact> otherContacts  = new ArrayList<>();
    private HomeScreenActivity activity;
    private List<AccountType> directoryTypes;
    /**
     * Cap applied to each list, enterprise and other, separately.
     */
    public int contactLimit;
    /**
     * In seconds; syncContacts multiplies it by 1000 to compare with millisecond timestamps.
     */
    public long cacheInterval;
    /**
     * Session for search id 3, fetched after the search starts; the callbacks read its paging
     * state.
     */
    private ContactsManager.ContactSearchSession activeSearch;
    

    public SavedContactsSyncer(HomeScreenActivity activity)
    {
        this.activity = activity;
        // Default contact limit and interval value
        contactLimit = activity.getResources().getInteger(R.integer.savedContactCachelimit);
        cacheInterval = activity.getResources().getInteger(R.integer.savedContactCacheInterval);
        
        // override default contact limit and interval if config set
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if(configDetailsBean!=null)
        {
            // Both parses share one try, so a bad limit string also leaves the interval at its
            // resource default, because its parse is skipped.
            try
            {
                if(!TextUtils.isEmpty(configDetailsBean.getSavedContactCachedLimit()))
                {
                    contactLimit = Integer.parseInt(configDetailsBean.getSavedContactCachedLimit());    
                }
                if(!TextUtils.isEmpty(configDetailsBean.getSavedContactCacheInterval()))
                {
                    cacheInterval = Long.parseLong(configDetailsBean.getSavedContactCacheInterval());    
                }
            }catch (Exception e)
            {
                Logger.error("SyncDirectorySavedContacts","Error while parse", e); 
            }
            
        }
        Logger.debug("SyncDirectorySavedContacts","Cache contact limit "+contactLimit); 
        Logger.debug("SyncDirectorySavedContacts","Cache contact interval "+cacheInterval);    
        
    }
    
    
   /**
    * With an interval of 3600, a refresh starts once more than 3,600,000 ms have passed since the
    * last sync, or when the stored time is 0 because no sync was recorded.
    */
   public void syncContacts()
   {
       
       if(activity.getCurrentPosition()==1)
       {
           Logger.debug("SyncDirectorySavedContacts","Contact sync in progress"); 
           return;
       }
       long lastSync = PreferenceUtil.getEnterpriseContactSyncTime();
       if(System.currentTimeMillis() - lastSync > cacheInterval*1000 || lastSync == 0)
       {
           Logger.debug("SyncDirectorySavedContacts","Delete and re-fetch cache contacts"); 
           enterpriseContacts.clear();
           otherContacts.clear();
           directoryTypes = ContactsManager.getInstance().getDefaultSearchSources();
           Logger.debug("SyncDirectorySavedContacts","subdirectory types :: "+directoryTypes.size());
         //Make sure previous cache is deleted before adding live contacts
           ContactsManager.getInstance().clearContactDb(); 
           startDirectorySearch();
       }
   }    
        
    /**
     * Returns without changing state when there is no login info. With sources present, it marks
     * sync as running and starts search 3 for "*" over all of them; with none, it resets the flag.
     */
    public synchronized void startDirectorySearch()
    {
        if (XsiSessionManager.getInstance().getLoginInfo() == null)
        {
            return;
        }

            if (directoryTypes.size() > 0)
            {
                activity.setCurrentPosition(1);
                Logger.debug("SyncDirectorySavedContacts","Set Contact sync state to progress"); 
                Logger.debug("SyncDirectorySavedContacts","Get directory contacts for all directory type "); 
                ContactsManager.getInstance().searchContactsFromSources(
                        3, "*", directoryTypes, this, false,0);
                activeSearch = ContactsManager.getInstance().getSearchSession(3);
                activeSearch.clearPages();
            }
            else
            {
                directoryTypes = null;
                activity.setCurrentPosition(0);
                Logger.debug("SyncDirectorySavedContacts","Set Contact sync state to none");
            }
        
    }

    /**
     * Other contacts are appended after enterprise ones before sorting; saving happens only when
     * the merged list is non-empty, but the sync time is written either way, so an empty result
     * still waits a full interval.
     */
    private void finishContactSync()
    {
        activity.setCurrentPosition(0);

        Logger.debug("SyncDirectorySavedContacts","Set Contact sync state to none"); 
       
        Logger.debug("SyncDirectorySavedContacts","Other enterprise contact "+otherContacts.size());
        if(otherContacts.size()>0)
        {
            enterpriseContacts.addAll(otherContacts);
        }
        if(enterpriseContacts.size()>0)
        {
            Logger.debug("SyncDirectorySavedContacts","Search completed add to database "+enterpriseContacts.size());
            ArrayList<Contact> syncContactList = new ArrayList<>(enterpriseContacts);
            ContactsManager.getInstance().sortContactInfos(syncContactList);
            // Save enterprise contacts to table 
            ContactsManager.getInstance().saveContactInfos(syncContactList);
            enterpriseContacts.clear();
            otherContacts.clear();
            syncContactList.clear();
        }
        // update last time contact sync time
        PreferenceUtil.setUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
        
        
    }

    /**
     * Ignored when the activity is gone or signing out; finishes only when the session reports no
     * more results.
     */
    @Override
    public synchronized void onSearchCompleted(ArrayList<Contact> contacts, List<AccountType> subDirectorytypes,String query)
    {
        Logger.debug("SyncDirectorySavedContacts","onSearchCompleted "+query); 
        
        if (activity == null || activity.isFinishing() || activity.isSigningOut())
        {
            return;
        }
        if (!activeSearch.hasMoreResults())
        {
            finishContactSync();
        }
        
    }
    
    @Override
    public void onContactsFound(ArrayList<Contact> contactInfos, String uniqueId)
    {
        
    }

    /**
     * Pages of ENTERPRISE type go to enterpriseContacts, every other type to otherContacts, each
     * trimmed by selectWithinLimit. Sync finishes once enough enterprise records are loaded and
     * all pages are in; otherwise the next page is requested if one exists.
     */
    @Override
    public synchronized void onSearchUpdated(ArrayList<Contact> contactInfos, String uniqueId, AccountType subDirectoryType,int totalRecords)
    {
        Logger.debug("SyncDirectorySavedContacts","onSearchUpdated "+uniqueId);
        
        Logger.debug("SyncDirectorySavedContacts","total available records in current type : "+activeSearch.getTotalFor(AccountType.ENTERPRISE)+" Fetched :"+activeSearch.getLoadedCount());
        
        if (activity == null || activity.isFinishing() || activity.isSigningOut() ||contactInfos==null)
        {
            Logger.debug("SyncDirectorySavedContacts","Returning"); 
            return;
        }
        Logger.debug("SyncDirectorySavedContacts","Search result size :  "+contactInfos.size());
    
        if (AccountType.ENTERPRISE.equals(subDirectoryType) && enterpriseContacts.size()<=contactLimit)
        {
            List<Contact> contactsToAdd = selectWithinLimit(contactInfos,enterpriseContacts.size());
            
            if(contactsToAdd!=null && contactsToAdd.size()>0)
            {
                enterpriseContacts.addAll(contactsToAdd);
            }
        }
        else if(otherContacts.size()<=contactLimit)
        {
            List<Contact> contactsToAdd = selectWithinLimit(contactInfos,otherContacts.size());
            if(contactsToAdd!=null && contactsToAdd.size()>0)
            {
               otherContacts.addAll(contactsToAdd);
            }
        }
        if (activeSearch.getLoadedFor(AccountType.ENTERPRISE)>= contactLimit && activeSearch.hasAllPages())
        {            
            finishContactSync();
        }
        else
        {
            if (activeSearch.hasMoreResults())
            {
                activeSearch.loadMoreData();
            }
        }
    }
    
    /**
     * Resets the flag and records the sync time, then saves whatever was gathered;
     * finishContactSync writes the time again.
     */
    @Override
    public void onError(XsiException xoe)
    {
        Logger.debug("SyncDirectorySavedContacts","onSearchFailed"); 
        if (activity == null || activity.isFinishing() || activity.isSigningOut())
        {
            return;
        }
        activity.setCurrentPosition(0);
        Logger.debug("SyncDirectorySavedContacts","Set Contact sync state to none"); 
        PreferenceUtil.setUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
        finishContactSync();
        directoryTypes = null;
    }
    
    
    
    
    
    /**
     * Returns as many leading contacts as fit under contactLimit given size already held. With
     * size 90, limit 100 and 25 new contacts, required is 115, so 25 - 15 = 10 are taken; at size
     * 100 none are.
     */
    private List<Contact> selectWithinLimit(ArrayList<Contact> contacts, int size)
    {
        List<Contact> contactsWithinLimit = new ArrayList<>();
        int requiredRecord = size+contacts.size();
        if(requiredRecord>contactLimit)
        {
            int needToTake = contacts.size()-(requiredRecord-contactLimit);
            // Streams need API level 24, so older devices copy with a loop that stops at the same
            // count.
            if(Build.VERSION.SDK_INT<24)
            {
                for(Contact contact : contacts)
                {
                    if(contactsWithinLimit.size()>=needToTake)
                    {
                        break;
                    }
                    contactsWithinLimit.add(contact);
                }
            }
            else
            {
                contactsWithinLimit = contacts.stream().limit(needToTake).collect(Collectors.toList());    
            }            
           
        }
        else
        {
            contactsWithinLimit.addAll(contacts);
        }
        
        return contactsWithinLimit;
    }

}
