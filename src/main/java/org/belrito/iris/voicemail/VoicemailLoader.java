/*
 * Runs one voicemail server action per loader id on a background thread and wraps the outcome in a
 * LoadResult. Id 1010 fetches the list, drops entries in folder 1024, sorts the rest and starts a
 * contact lookup for each sender. Ids 1011 to 1015 mark read, mark unread, delete, download to a
 * cache file, or call deleteVoicemail with null. Ids 1011 to 1014 act on the id set through
 * setVoicemailId, and 1014 also uses setCacheType, so both must be set before the load starts.
 * Status 100 in the result means success and every other status means failure.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.LoginInfo;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ErrorPayload;
import com.belrito.android.xsilibrary.core.Voicemail;
import com.belrito.android.xsilibrary.core.VoicemailContent;
import com.belrito.android.xsilibrary.errors.AccessDeniedException;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.UnauthorizedException;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.files.FileUtils;
import org.belrito.iris.util.AppUtils;

public class VoicemailLoader extends AsyncTaskLoader {

    public static final String TAG = "i";
    /**
     * Target of actions 1011, 1012, 1013 and 1014; not read by 1010 or 1015.
     */
    private String voicemailId;
    /**
     * Third argument to AppUtils.getVoicemailFilePath when writing a download. The presenter looks
     * for playback files through the same helper with the voicemail's folder in that slot, so the
     * file is found only when the two agree.
     */
    private int cacheType;

    VoicemailLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        // The result is a LoadResult, or null for an unrecognised loader id.
        return loadVoicemails();
    }

    public VoicemailLoader.LoadResult loadVoicemails(){
        // The loader id, not a field, selects the action, so one class serves every voicemail
        // operation.
        int loaderId = getId();
        if (loaderId == 1010) {
            // Session credentials come first, then the app initializer's; only this branch has the
            // fallback, and the action branches below use the session login info directly.
            LoginInfo xsiCredentials = XsiSessionManager.getInstance().getLoginInfo();
            if (xsiCredentials == null) {
                    xsiCredentials = ((IrisApp) AppUtils.getAppContext()).getAppInitializer().getCredentials();
                }
                if (xsiCredentials == null) {
                    Logger.debug(TAG, "XSI Credentials is null");
                    // Status -1 with a message; subCode stays at its default of -1.
                    return new VoicemailLoader.LoadResult(-1, "XSI Credentials is null");
                }
                XsiRequestManager xsiRequestManager = XsiSessionManager.getInstance().getXsiRequestManager(xsiCredentials);
                try {
                    List<Voicemail> voicemails = xsiRequestManager.listVoicemails();
                    // A null or empty list skips filtering and lookups but still returns status
                    // 100, so callers may get a null list from getVoicemails.
                    if (voicemails != null && voicemails.size() > 0) {
                        // Both steps change the returned list in place, and the lookups below then
                        // run in sorted order.
                        removeHiddenVoicemails(voicemails);
                        sortVoicemails(voicemails);
                        for (Voicemail voicemail : voicemails) {
                            // Look up the sender's contact by user id, else by number
                            String userId = voicemail.getUserId();
                            if (!TextUtils.isEmpty(userId)) {
                                // The lookup's return value is not used by this method.
                                ContactsManager.getInstance().lookupContact(userId, ContactsManager.LookupType.USER_ID, null);
                            } else {
                                String number = voicemail.getNumber();
                                if (!TextUtils.isEmpty(number)) {
                                    // Numbers that AppUtils accepts as phone numbers are looked up
                                    // with separators removed, e.g. "555-0100" becomes "5550100";
                                    // anything else goes to a combination search unchanged.
                                    if (AppUtils.isPhoneNumber(number)) {
                                        ContactsManager.getInstance().lookupContact(PhoneNumberUtils.stripSeparators(number), ContactsManager.LookupType.NUMBER, null);
                                    } else {
                                        ContactsManager.getInstance().lookupContact(number, ContactsManager.LookupType.COMBINATION_SEARCH, null);
                                    }
                                }
                            }
                        }
                    }
                    return new VoicemailLoader.LoadResult(100, voicemails);
                } catch (ErrorResponseException e) {
                    // Server error replies keep the payload's code as subCode so callers can
                    // branch on it.
                    ErrorPayload errorPayload = e.getError();
                    return new VoicemailLoader.LoadResult(-1, errorPayload.getMessage(), errorPayload.getCode());
                } catch (XsiException e) {
                    // Other XSI failures carry only the message, and subCode stays -1.
                    return new VoicemailLoader.LoadResult(-1, e.getMessage());
                }
            } else if (loaderId == 1011 || loaderId == 1012 ||
                    loaderId == 1014 || loaderId == 1013 ||
                    loaderId == 1015) {
                // statusCode 0 means no error; each branch below either leaves it at 0 or sets it
                // together with a message.
                String errorMessage = null;
                int statusCode = 0;
                try {
                    if (loaderId == 1011) {
                        XsiSessionManager.getInstance().getXsiRequestManager(XsiSessionManager.getInstance().getLoginInfo()).markRead(voicemailId);
                    } else if (loaderId == 1013) {
                        XsiSessionManager.getInstance().getXsiRequestManager(XsiSessionManager.getInstance().getLoginInfo()).deleteVoicemail(voicemailId);
                    } else if (loaderId == 1012) {
                        XsiSessionManager.getInstance().getXsiRequestManager(XsiSessionManager.getInstance().getLoginInfo()).markUnread(voicemailId);
                    } else if (loaderId == 1014) {
                        VoicemailContent content = XsiSessionManager.getInstance().getXsiRequestManager(XsiSessionManager.getInstance().getLoginInfo()).downloadVoicemail(voicemailId);
                        boolean success = true;
                        if (content != null) {
                            byte[] buffer = content.getContent();
                            FileOutputStream fileOutputStream = null;
                            File file = null;
                            if (buffer != null) {
                                try {
                                    // Delete old directory if already exists.
                                    File cacheDir = AppUtils.getCacheDirectory(getContext());
                                    if (cacheDir.exists()) {
                                        FileUtils.deleteFile(cacheDir.toString(), false);
                                    }
                                    //putting voicemail ID and contentType into AppUtils Map.
                                    String contentType = content.getContentType();
                                    if (!TextUtils.isEmpty(contentType)) {
                                        // The lowercased type is stored under the voicemail id in
                                        // the shared AppUtils.contentTypes map; an empty type
                                        // leaves any earlier entry for that id in place.
                                        AppUtils.contentTypes.put(voicemailId, contentType.toLowerCase());
                                    }

                                    //create new file for each run....
                                    File voicemailFile = new File(AppUtils.getVoicemailFilePath(getContext(), voicemailId, cacheType));
                                    file = voicemailFile;
                                    // createNewFile returns false when the file already exists,
                                    // and the write goes ahead either way.
                                    if (voicemailFile.createNewFile()) {
                                        Logger.debug(TAG, "File created");
                                    }
                                    // Opened in append mode, so the bytes go after any content
                                    // already in the file.
                                    fileOutputStream = new FileOutputStream(voicemailFile, true);
                                    fileOutputStream.write(buffer);
                                    // Reached only after the whole buffer is written, so a null
                                    // content, a null buffer or an IOException leaves the flag
                                    // set.
                                    success = false;
                                } catch (IOException e) {
                                    Logger.error(TAG, e.getMessage(), e);
                                    if (file.delete()) {
                                        Logger.debug(TAG, "File deleted");
                                    }
                                } finally {
                                    // Closes the stream on both paths; a failure to close is only
                                    // logged and does not change the outcome.
                                    try {
                                        if (fileOutputStream != null) {
                                            fileOutputStream.close();
                                        }
                                    } catch (IOException e) {
                                        Logger.error(TAG, "Error in close FileInputStream", e);
                                    }
                                }
                            }
                        }
                        // "success" is still true here when the download failed
                        if (success) {
                            errorMessage = getContext().getString(R.string.unable_to_download_voicemail);
                            // -1099 is non-zero and is not the 1113 exception, so the final check
                            // reports failure with this message.
                            statusCode = -1099;
                        }
                    } else if (loaderId == 1015) {
                        XsiSessionManager.getInstance().getXsiRequestManager(XsiSessionManager.getInstance().getLoginInfo()).deleteVoicemail(null);
                    }
                } catch (ErrorResponseException e) {
                    // Each exception type gets its own code: the payload code for error replies,
                    // -2 for unauthorized or access denied, and -3 for other XSI errors.
                    ErrorPayload errorPayload = e.getError();
                    errorMessage = errorPayload.getMessage();
                    statusCode = errorPayload.getCode();
                } catch (UnauthorizedException | AccessDeniedException e) {
                    errorMessage = e.getMessage();
                    statusCode = -2;
                } catch (XsiException e) {
                    errorMessage = e.getMessage();
                    statusCode = -3;
                }
                // 0 and 1113 both count as success, e.g. an error reply with code 1113 still
                // yields status 100. Failures return only the message and do not pass the code on
                // as subCode.
                if (statusCode != 0 && statusCode != 1113) {
                    return new VoicemailLoader.LoadResult(-1, errorMessage);
                } else {
                    return new VoicemailLoader.LoadResult(100);
                }
            }
            // Reached for any other loader id.
            return null;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh background load whenever the loader is started; this method does not
        // redeliver an earlier result.
        forceLoad();
    }

    private void removeHiddenVoicemails(List<Voicemail> voicemails) {
        if (voicemails != null) {
            Iterator<Voicemail> iterator = voicemails.iterator();
            while (iterator.hasNext()) {
                Voicemail voicemail = iterator.next();
                // Entries whose folder value is 1024 are dropped through the iterator, which
                // allows removal during the loop without a ConcurrentModificationException.
                if (voicemail.getFolder() == 1024) {
                    iterator.remove();
                }
            }
        }
    }

    private void sortVoicemails(List<Voicemail> voicemails) {
        if (voicemails != null && voicemails.size() > 0) {
            // Uses Voicemail's own natural ordering.
            Collections.sort(voicemails);
        }
    }

    void setVoicemailId(String voicemailId) {
        this.voicemailId = voicemailId;
    }

    String getVoicemailId() {
        return voicemailId;
    }

    void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }

    /**
     * Holds one of three things: a list with status 100, a bare status, or a failure message with
     * an optional server code.
     */
    public static class LoadResult {
        private List<Voicemail> voicemails;
        private int status;
        /**
         * Stays -1 unless the three-argument constructor supplies a server code.
         */
        private int subCode = -1;
        private String message;

        LoadResult(int status) {
            this.status = status;
        }

        LoadResult(int status, String message) {
            this.status = status;
            this.message = message;
        }

        LoadResult(int status, List<Voicemail> voicemails) {
            this(status);
            this.voicemails = voicemails;
        }

        LoadResult(int status, String message, int subCode) {
            this(status, message);
            this.subCode = subCode;
        }

        List<Voicemail> getVoicemails() {
            return voicemails;
        }

        public boolean isSuccess() {
            // Only 100 counts as success; the loader uses -1 for every failure.
            return status == 100;
        }

        public int getSubCode() {
            return subCode;
        }
    }
}
