/*
 * Keeps app-wide settings in the SharedPreferences file "IRIS" and per-user settings in a file
 * named after the stored user name plus "_IRIS", all reached through one lazily built singleton.
 * User accessors do nothing or return their defaults until a user name exists and loadUserPrefs
 * has opened that file; saveAuthSession and saveCiCredentials set the name and reload it. Secrets
 * such as the password, CI credentials and user strings whose keys are in encryptedKeys are
 * written through SecureStorage AES, then RSA, then a local AES key, and read back through a
 * matching chain. The password is encrypted only while READ_PHONE_STATE is granted.
 */
package org.belrito.iris.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings.Secure;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.model.CiCredentials;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.crypto.SecureStorage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.belrito.iris.contacts.NetworkHelper;
import org.belrito.iris.datamodel.DataModel;

public class PreferenceUtil
{
    /**
     * Keys in the app-wide file; the client id, secret and refresh token hold values produced by
     * encryptSecret, while CI_URL is stored as plain text.
     */
    private final static String CI_CLIENT_ID = "ci_client_id";
    private final static String CI_CLIENT_SECRET = "ci_client_secret";
    private final static String CI_REFRESH_TOKEN = "ci_refresh_token";
    private final static String CI_URL = "ci_url";
    private final static String SCF_CONFIGURED = "scf_configured";
    private final static String SCF_EMAIL = "key_scf_email";
    private final static String SCF_PRESENCE_ENABLED = "key_scf_presence_enabled";
    
    /**
     * App-wide file, opened once in the constructor and never reassigned afterwards.
     */
    private SharedPreferences irisPrefs;
    /**
     * Per-user file; stays null until loadUserPrefs receives a non-empty name, which is why each
     * user accessor checks it before use.
     */
    private SharedPreferences userPrefs;
    /**
     * Sixteen bytes copied from the start of the package name, used only by encryptAes and
     * decryptAes as the last fallback.
     */
    private byte[] aesKey;
    /**
     * Nothing in this class assigns it again, so migrateEncryption stays active and
     * encryptAes/decryptAes always transform their input.
     */
    private static boolean encryptionEnabled = true;
    private static PreferenceUtil instance;
    /**
     * Result of the last successful decode in getPassword; cleared whenever the stored password
     * changes or the server config is cleared, so a stale value is not returned.
     */
    private static String cachedPassword;
    // Keys whose values are stored encrypted in the user prefs
    private static final ArrayList<String> encryptedKeys = new ArrayList<>(Arrays.asList(
        "DATABASE_PASSWORD",
        "HUB_TOKEN",
        "UCAAS_TOKEN",
        "RAW_CONFIG_DATA",
        "RAW_UCAAS_CONFIG_DATA",
        "IHS_DEVICE_PASSWORD",
        "PROFILE_DATA",
        "KEY_GCM_TOKEN"
        ));

    private static final ArrayList<String> plainKeys = new ArrayList<>(Arrays.asList(
            "uPhoneNo", 
            "KEY_PERSONA_NUMBER", 
            "VCARD_LOC", 
            "BroadworksPortalNumber", 
            "uPhoneNo", 
            "MessageReadOffline", 
            "KEY_ROOM_CONFIG", 
            "MUC_ACTIVE_ROOM_LIST", 
            "IHS_DEVICE_URL", 
            "IHS_DEVICE_USERNAME", 
            "KEY_IHS_DEVICE_NAME",
            "KEY_IHS_DEVICE_LEVEL",
            "CID"
    ));

    /**
     * Guards creation of the singleton.
     */
    private static final Object lock = new Object();

    /**
     * Creates the instance on first call; the second null check inside the lock stops a thread
     * that waited on the lock from building another instance.
     */
    public static PreferenceUtil getInstance()
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                {
                    instance = new PreferenceUtil();
                }
            }
        }
        return instance;
    }

    private PreferenceUtil()
    {
        // The package name bytes supply the local AES key; if the copy fails the error is logged
        // and construction still goes on.
        byte[] pn = AppUtils.getAppContext().getPackageName().getBytes();
        try
        {
            aesKey = new byte[16];
            System.arraycopy(pn, 0, aesKey, 0, aesKey.length);
        }
        catch (Exception e)
        {
            Logger.error("PreferenceUtil", e.getMessage(), e);
        }

        irisPrefs = AppUtils.getAppContext().getSharedPreferences("IRIS",
            Context.MODE_PRIVATE);
        // Runs before anything is read, so the uName read next comes from the file as it stands
        // after the one-time wipe.
        migrateEncryption(irisPrefs);
        // smart load user prefs
        String userName = irisPrefs.getString("uName", null);
        // A null or empty stored name leaves userPrefs null.
        loadUserPrefs(userName);
    }

    /**
     * Switches userPrefs to the file for userName, e.g. "user1" opens "user1_IRIS", wiping it once
     * if it lacks the encryption marker; a null or empty name leaves the current userPrefs as it
     * was.
     */
    public void loadUserPrefs(String userName)
    {
        if (!TextUtils.isEmpty(userName))
        {
            String prefName = userName + "_IRIS";
            userPrefs = AppUtils.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            migrateEncryption(userPrefs);
        }
    }

    /**
     * App-wide setters write with commit, so the value is on disk when the call returns.
     */
    public static void setLongValue(final String key, final long value)
    {
        getInstance().irisPrefs.edit().putLong(key, value).commit();
    }

    public static void setIntValue(final String key, final int value)
    {
        getInstance().irisPrefs.edit().putInt(key, value).commit();
    }

    public static void setBooleanValue(final String key, final boolean value)
    {
        getInstance().irisPrefs.edit().putBoolean(key, value).commit();
    }

    public static void setStringValue(final String key, final String value)
    {
        getInstance().irisPrefs.edit().putString(key, value).commit();
    }

    /**
     * User setters drop the value without error when no user file is loaded.
     */
    public static void setUserBoolean(final String key, final boolean value)
    {
        if (getInstance().userPrefs != null)
        {
            getInstance().userPrefs.edit().putBoolean(key, value).commit();
        }
    }

    public static void setUserLong(final String key, final long value)
    {
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().putLong(key, value).commit();
    }

    /**
     * A null value deletes the key instead of storing it. For keys in encryptedKeys with non-blank
     * text, SecureStorage AES is tried, then RSA, both keyed by the current user name; if both
     * return empty, the plain value is stored.
     */
    public static void setUserString(final String key, final String value)
    {
        if (getInstance().userPrefs == null)
            return;
        if (value == null)
        {
            removeUserKey(key);
        }
        else
        {
            String ret = null;
            // Blank values skip encryption, and getUserString applies the same blank test, so they
            // are read back without decrypting.
            if (encryptedKeys.contains(key) && value.trim().length() > 0)
            {
                // encrypt
                ret = SecureStorage.encryptAes(AppUtils.getAppContext(), getUserName(), value);
                if (TextUtils.isEmpty(ret))
                {
                    ret = SecureStorage.encryptRsa(AppUtils.getAppContext(), getUserName(), value);
                }
            }
            ret = TextUtils.isEmpty(ret) ? value : ret;
            getInstance().userPrefs.edit().putString(key, ret).commit();
        }
    }
    
    /**
     * Queues removal of each listed key on one editor and commits once; a null list does nothing.
     */
    public static void removeKeys(List<String>  keysToBeRemoved)
    {

        if (keysToBeRemoved != null)
        {

            final Editor editor = getInstance().userPrefs.edit();
                for (final String key : keysToBeRemoved)
                {
                    editor.remove(key);
                    
                }
                editor.commit();
        }
    
    }
    
    /**
     * Collects user keys that begin with "notification_unread_count"; returns null when no user
     * file is loaded and an empty list when none match.
     */
    public static ArrayList<String> getUnreadCountKeys()
    {

        if (getInstance().userPrefs == null)
            return null;
        final Set<String> keys = getInstance().userPrefs.getAll().keySet();
        if (keys != null)
        {
            ArrayList<String> response = new ArrayList<>();
            for (final String key : keys)
            {
                if(key.startsWith("notification_unread_count"))
                { 
                    response.add(key);
                }
            }
            return response;

        }
        return null;
    }

    public static void setUserInt(final String key, final int value)
    {
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().putInt(key, value).commit();
    }
    
    /**
     * Like the other sync-time getters, returns 0 both when no user file is loaded and when the
     * key was never written, so callers read 0 as never synced.
     */
    public static long getLastMhSyncTime()
    {
        if(getInstance().userPrefs!=null)
        {
            return getInstance().userPrefs.getLong("KEY_LAST_MH_SYNC",0);
        }        
        return 0;
    }

    public static long getLastContactSyncTime()
    {
        if(getInstance().userPrefs!=null)
        {
            return getInstance().userPrefs.getLong("KEY_LAST_CONTACT_SYNC",0);
        }        
        return 0;
    }
    
    public static long getVisualVmLastRefreshedTime()
    {
        if(getInstance().userPrefs!=null)
        {
            return getInstance().userPrefs.getLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME",0);
        }
        return 0;
    }
    
    /**
     * Session fields go to the app file first because savePassword encrypts under getUserName,
     * which must already return the new name; then the user's file is loaded and its stored GCM
     * token removed.
     */
    public void saveAuthSession(final String userName, final String password, final int tokenType,
        final long tokenExp, final String ssoIdpName)
    {

        Editor edit = irisPrefs.edit();
        edit.putString("uName", userName);
        edit.putInt("uTokenType", tokenType);
        edit.putLong("uTokenExpiration", tokenExp);
        edit.putString("uSsoIdpName", ssoIdpName);
        edit.commit();

        // saves encrypted password
        PreferenceUtil.getInstance().savePassword(password);
        cachedPassword = null;
        loadUserPrefs(userName);

        // Runs after loadUserPrefs, so the token is removed from the newly selected user's file.
        removeUserKey("KEY_GCM_TOKEN");

    }
    
    /**
     * Save CI credentials to the internal shared preferences. Secrets are saved using SecureStorage
     * 
     * @param credentials CI credentials
     */
    public void saveCiCredentials(CiCredentials credentials)
    {
        Editor edit;
        // Sets uName only when none is stored, keeping an existing name so the secrets below are
        // encrypted under it.
        if(TextUtils.isEmpty(getUserName()))
        {
            edit = irisPrefs.edit();
            edit.putString("uName", credentials.getUserName());
            edit.commit();
        }
        edit = irisPrefs.edit();
        // saves encrypted ci params
        edit.putString(CI_CLIENT_ID, encryptSecret(credentials.getClientId()));
        edit.putString(CI_CLIENT_SECRET, encryptSecret(credentials.getClientSecret()));
        edit.putString(CI_REFRESH_TOKEN, encryptSecret(credentials.getRefreshToken()));
        edit.putString(CI_URL, credentials.getUrl());
        edit.commit();
        // Reloads the user file for whichever name is now stored.
        loadUserPrefs(getUserName());
        
        removeUserKey("KEY_GCM_TOKEN");

    }
    
    /**
     * Helper method that encrypts the given string.
     * 
     * @param value value to be encrypted
     * 
     * @return Encrypted value
     */
    private String encryptSecret(String value)
    {
        // Without READ_PHONE_STATE the value is returned unencrypted. With it the order is
        // SecureStorage AES, then RSA, then the local key; if that last step throws, encryptAes
        // returns the input unchanged.
        if (NetworkHelper.hasPermission(AppUtils.getAppContext(), Manifest.permission.READ_PHONE_STATE))
        {
            // encrypt
            String secret = SecureStorage.encryptAes(AppUtils.getAppContext(), getUserName(), value);
            if (TextUtils.isEmpty(secret))
            {
                secret = SecureStorage.encryptRsa(AppUtils.getAppContext(), getUserName(), value);
                // fall back to local AES encryption
                if (TextUtils.isEmpty(secret))
                {
                    secret = encryptAes(value);
                }
            }
            return secret;
        }
        else
        {
            return value;
        }
    }
    
    /**
     * Get client id from encrypted value.
     * 
     * @return cid
     */
    public String getCiClientId()
    {
        // Null when nothing was stored, since decryptSecret passes null through.
        return decryptSecret(irisPrefs.getString(CI_CLIENT_ID, null));
    }
    
    /**
     * Get secret from encrypted value.
     * 
     * @return secret
     */
    public String getCiClientSecret()
    {
        return decryptSecret(irisPrefs.getString(CI_CLIENT_SECRET, null));
    }
    
    /**
     * Get refreshToken from encrypted value.
     * 
     * @return refreshToken
     */
    public String getCiRefreshToken()
    {
        return decryptSecret(irisPrefs.getString(CI_REFRESH_TOKEN, null));
    }
    
    /**
     * Get CI url.
     * 
     * @return url
     */
    public String getCiUrl()
    {
        return irisPrefs.getString(CI_URL, null);
    }
    
    /**
     * Helper method that decrypts the given string.
     * 
     * @param value String to be decrypted
     * 
     * @return Decrypted value
     */
    private String decryptSecret(String value)
    {
        String secret = null;
        // A null input, e.g. a key never saved, returns null without calling SecureStorage.
        if (value != null)
        {
            // decrypt
            try
            {
                // SecureStorage.decryptWithRecovery signals failure by throwing; the legacy and AES paths are
                // tried only inside the catch.
                secret = SecureStorage.decryptWithRecovery(AppUtils.getAppContext(), getUserName(), value);
            }
            catch (Exception e)
            {
                // fall back to legacy decryption
                secret = SecureStorage.decryptRsa(getUserName(), value);
                // The local AES step is tried last; decryptAes returns its input unchanged when
                // decryption fails.
                if (TextUtils.isEmpty(secret))
                {
                    // try aes decryption
                    secret = PreferenceUtil.getInstance().decryptAes(value);
                }
            }
        }
        return secret;
    }

    
    /**
     * Writes blank values rather than removing the keys, so afterwards getUserName and the CI
     * getters see an empty string instead of null; the loaded user file is not touched.
     */
    public void clearCredentials()
    {
        Editor edit = irisPrefs.edit();
        edit.putString("uName", "");
        edit.putString(CI_CLIENT_ID, "");
        edit.putString(CI_CLIENT_SECRET, "");
        edit.putString(CI_REFRESH_TOKEN, "");
        edit.putString(CI_URL, "");
        edit.putBoolean(SCF_CONFIGURED, false);
        edit.commit();
    }
    
    /** 
     * Setter for SCF configured
     * 
     * @param scfConfigured Indicate if SCF is configured or not
     */
    public void setScfConfigured(boolean scfConfigured)
    {
        Editor edit = irisPrefs.edit();
        edit.putBoolean(SCF_CONFIGURED, scfConfigured);
        edit.commit();
    }
    
    /** 
     * Getter for SCF configured. False by default
     * 
     * @return scfConfigured
     */
    public boolean isScfConfigured()
    {
        return irisPrefs.getBoolean(SCF_CONFIGURED, false);
    }
    
    /**
     * Setter for user email
     * 
     * @param email the email address
     */
    public void setScfEmail(String email)
    {
        Editor edit = irisPrefs.edit();
        edit.putString(SCF_EMAIL, email);
        edit.commit();
    }
    
    /**
     * Get user SCF email
     * 
     * @return email
     */
    public String getScfEmail()
    {
        return irisPrefs.getString(SCF_EMAIL, null);
    }

    public void setScfPresenceEnabled(boolean value)
    {
        Editor edit = irisPrefs.edit();
        edit.putBoolean(SCF_PRESENCE_ENABLED, value);
        edit.commit();
    }

    public boolean isScfPresenceEnabled()
    {
        // False when never set.
        return irisPrefs.getBoolean(SCF_PRESENCE_ENABLED, false);
    }

    /**
     * sets token expiration and encrypted password
     * 
     * @param newToken
     * @param tokenExpInMiliSec
     */
    public void setTokenExpirationAndPassword(final String newToken, final long tokenExpInMiliSec)
    {
        Editor edit = irisPrefs.edit();

        // Expiration is kept in milliseconds; the token itself is then stored through
        // savePassword, replacing the stored password and clearing the cache.
        edit.putLong("uTokenExpiration", tokenExpInMiliSec);
        edit.commit();

        // saves encrypted password
        PreferenceUtil.getInstance().savePassword(newToken);
    }

    /**
     * App-wide getters return defaultVal only when the key is absent.
     */
    public static long getLongValue(final String key, final long defaultVal)
    {
        return getInstance().irisPrefs.getLong(key, defaultVal);
    }

    public static String getStringValue(final String key, final String defaultVal)
    {
        return getInstance().irisPrefs.getString(key, defaultVal);
    }

    public static int getIntValue(final String key, final int defaultVal)
    {
        return getInstance().irisPrefs.getInt(key, defaultVal);
    }

    public static boolean getBooleanValue(final String key, final boolean defaultVal)
    {
        return getInstance().irisPrefs.getBoolean(key, defaultVal);
    }

    /**
     * Decrypts only keys in encryptedKeys whose stored text is non-blank: decryptWithRecovery
     * first, legacy RSA when that throws, and the local AES key when RSA yields an empty result.
     */
    public static String getUserString(final String key, final String defaultVal)
    {
        if (getInstance().userPrefs == null)
            return defaultVal;
        String valEnc = getInstance().userPrefs.getString(key, null);
        if (valEnc != null)
        {
            String val = valEnc;
            if (encryptedKeys.contains(key) && valEnc.trim().length() > 0)
            {
                // decrypt
                try
                {
                    val = SecureStorage.decryptWithRecovery(AppUtils.getAppContext(), getUserName(), valEnc);
                }
                catch (Exception e)
                {
                    // fall back to legacy decryption
                    val = SecureStorage.decryptRsa(getUserName(), valEnc);
                    if (TextUtils.isEmpty(val))
                    {
                        // try aes decryption
                        val = getInstance().decryptAes(valEnc);
                    }
                }
            }
            // An empty result, whether from failed decryption or a stored empty string, becomes
            // defaultVal, so callers cannot tell an empty value from a missing one.
            val = TextUtils.isEmpty(val) ? defaultVal : val;
            return val;
        }
        else
        {
            return defaultVal;
        }
    }

    /**
     * User getters fall back to defaultVal when no user file is loaded or the key is absent.
     */
    public static long getUserLong(final String key, final long defaultVal)
    {
        if (getInstance().userPrefs == null)
            return defaultVal;
        return getInstance().userPrefs.getLong(key, defaultVal);
    }

    public static int getUserInt(final String key, final int defaultVal)
    {
        if (getInstance().userPrefs == null)
            return defaultVal;
        return getInstance().userPrefs.getInt(key, defaultVal);
    }

    public static boolean getUserBoolean(final String key, final boolean defaultVal)
    {
        if (getInstance().userPrefs == null)
            return defaultVal;
        return getInstance().userPrefs.getBoolean(key, defaultVal);
    }

    public static void removeUserKey(final String key)
    {
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().remove(key).commit();
    }

    /**
     * False when no user file is loaded.
     */
    public static boolean hasUserKey(final String key)
    {
        return getInstance().userPrefs != null ? getInstance().userPrefs.contains(key) : false;
    }

    /**
     * Clears the encrypted password and two config keys with separate commits, and drops the
     * cached password so the next getPassword reads storage again.
     */
    public void clearServerConfig()
    {
        irisPrefs.edit().remove("uPwd").commit();
        irisPrefs.edit().remove("KEY_CONFIG_XSI_ROOT").commit();
        irisPrefs.edit().remove("KEY_CONFIG_XSI_ACTION_PATH").commit();
        cachedPassword = null;
    }

    /**
     * Holds the value most recently returned by getOrCreateClientId.
     */
    private String clientId;

    /**
     * Returns the "CID" stored in the user file, or builds one from a SHA-1 of the Android id,
     * package name and token. Because the builder starts with the id and appends it again, id
     * "ab", package "p", token "t" hash "abab|p|t". The result is prefixed and saved; with no user
     * file loaded it is not kept, and the next call recomputes it.
     */
    public String getOrCreateClientId(final String gcmToken)
    {
        clientId = PreferenceUtil.getUserString("CID", null);
        if (clientId == null)
        {
            // cid not found, create one
            String androidId =
                Secure.getString(AppUtils.getAppContext().getContentResolver(), Secure.ANDROID_ID);
            StringBuilder builder = new StringBuilder(androidId);
            builder.append(androidId + "|");
            builder.append(AppUtils.getAppContext().getPackageName() + "|");
            builder.append(gcmToken);
            // create local cid
            try
            {
                // If SHA-1 is unavailable the error is logged and clientId stays null, which
                // selects the random UUID below.
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(builder.toString().getBytes(), 0, builder.toString().length());
                clientId = AppUtils.bytesToString(digest.digest());
            }
            catch (NoSuchAlgorithmException e)
            {
                Logger.error("PreferenceUtil", e.getMessage(), e);
            }
            if (clientId == null)
            {
                // Use randomly generated uuid
                clientId = UUID.randomUUID().toString();
            }
            clientId = "Iris-android-" + clientId;
            // save cid to the shared user prefs
            setUserString("CID", clientId);
        }
        return clientId;
    }

    /**
     * With READ_PHONE_STATE, encrypts under the current user name (AES, then RSA) into "uPwd";
     * without it, stores the plain value under "TuPwd". Either way the cached password is cleared.
     */
    public void savePassword(String password)
    {
        if (NetworkHelper.hasPermission(AppUtils.getAppContext(), Manifest.permission.READ_PHONE_STATE))
        {
            // encrypt
            String secret = SecureStorage.encryptAes(AppUtils.getAppContext(), getUserName(), password);
            if (TextUtils.isEmpty(secret))
            {
                secret = SecureStorage.encryptRsa(AppUtils.getAppContext(), getUserName(), password);
            }
            getInstance().irisPrefs.edit().putString("uPwd", secret).commit();
        }
        else
        {
            getInstance().irisPrefs.edit().putString("TuPwd", password).commit();
        }
        clearCachedPassword();
    }

    /**
     * Keyed per user, e.g. "user1" uses "user1_lastPasswdDailogDisplay"; the getter returns 0 when
     * never set.
     */
    public void setPasswordDialogDisplayTime(String user,long lastPasswdDailogDisplay)
    {
        getInstance().irisPrefs.edit()
        .putLong(user+"_lastPasswdDailogDisplay", lastPasswdDailogDisplay).commit();        
    }
    public long getPasswordDialogDisplayTime(String user)
    {
        return getInstance().irisPrefs.getLong(user+"_lastPasswdDailogDisplay", 0);
    }

    /**
     * Cipher.getInstance("AES") takes the provider's default mode and padding; output is Base64
     * with DEFAULT flags. On any exception the error is logged and the input comes back unchanged.
     */
    private String encryptAes(String str)
    {
        if (!encryptionEnabled)
            return str;
        try
        {
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal((str).getBytes());
            str = Base64.encodeToString(encrypted, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            Logger.error("PreferenceUtil", e.getMessage(), e);
        }
        return str;
    }

    /**
     * Reverses encryptAes with the same key; on any exception, such as input that was never
     * encrypted, the input is returned unchanged.
     */
    private String decryptAes(String str)
    {
        if (!encryptionEnabled)
            return str;
        try
        {
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted = Base64.decode(str, Base64.DEFAULT);
            byte[] original = cipher.doFinal(encrypted);
            str = new String(original, 0, original.length);
        }
        catch (Exception e)
        {
            Logger.error("PreferenceUtil", e.getMessage(), e);
        }
        return str;
    }

    /**
     * The first time a file lacks IS_ENCRYPTED it is cleared entirely and marked, so values
     * written before encryption are dropped rather than converted; later calls leave it alone.
     */
    public static void migrateEncryption(SharedPreferences sp)
    {
        if (encryptionEnabled && !sp.getBoolean("IS_ENCRYPTED", false))
        {
            // wipe prefs for encryption migration
            sp.edit().clear().putBoolean("IS_ENCRYPTED", true).commit();
        }
    }

    /**
     * Empty string when no user has been saved.
     */
    public static String getUserName()
    {
        return getInstance().irisPrefs.getString("uName", "");
    }

    /**
     * Order: cached value; else with the permission and a plain "TuPwd", moves it into encrypted
     * "uPwd" and returns it uncached; without the permission returns "TuPwd", possibly null; else
     * decrypts "uPwd", caches and returns it. Null when nothing is stored.
     */
    public static synchronized String getPassword()
    {
        if (cachedPassword != null)
        {
            return cachedPassword;
        }
        String password;
        password = getInstance().irisPrefs.getString("TuPwd", null);
        boolean hasPhoneStatePermission = NetworkHelper.hasPermission(AppUtils.getAppContext(), Manifest.permission.READ_PHONE_STATE);
        if(hasPhoneStatePermission && !TextUtils.isEmpty(password))
        {
            getInstance().savePassword(password);
            // The plain copy is removed only after savePassword has written the encrypted one.
            getInstance().irisPrefs.edit().remove("TuPwd").commit();
            return password;
        }
        else if(!hasPhoneStatePermission)
        {
            return getInstance().irisPrefs.getString("TuPwd", null);
        }
        //If the password is stored in encrypted format
        else
        {
            String pwdStored = getInstance().irisPrefs.getString("uPwd", null);
            if(pwdStored!=null)
            {
                password = pwdStored; 
                try
                {
                    // decrypt
                    password = SecureStorage.decryptWithRecovery(AppUtils.getAppContext(), getUserName(), pwdStored);
                }
                catch (Exception e)
                {
                    // fall back to legacy decryption
                    password = SecureStorage.decryptRsa(getUserName(), pwdStored);
                }
                // An empty result means the password cannot be recovered, so all application data
                // is cleared; the empty value is still cached and returned.
                if (TextUtils.isEmpty(password))
                {
                    Logger.debug("PreferenceUtil", "Unable to decrypt the password, no way to recover the password!");
                    // wipe all app data
                    final ActivityManager am = (ActivityManager) AppUtils.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                    am.clearApplicationUserData();
                }
                cachedPassword =  password;
                return password;
            }
        }
        return null;
    }
    
    /**
     * Get Token Expiration.
     */
    public static Long getTokenExpiration()
    {
        // Returns -1 when no expiration was saved.
        return getInstance().irisPrefs.getLong("uTokenExpiration", -1L);
    }
    
    public static void setIrisBooleanValue(final String key, final boolean value)
    {
        getInstance().irisPrefs.edit().putBoolean(key, value).commit();
    }

    public static boolean getIrisBooleanValue(final String key, final boolean defaultVal)
    {
        return getInstance().irisPrefs.getBoolean(key, defaultVal);
    }

    public static void removeUserPref(final String key)
    {
        if(getInstance().userPrefs!=null)
        {
            getInstance().userPrefs.edit().remove(key).commit();    
        }
    }
    
    /**
     * Serializes the list as JSON with Gson and writes with apply, so unlike most setters the
     * write finishes in the background; nothing is saved when no user file is loaded.
     */
    public static void saveUserDataModelList(String key, ArrayList<DataModel> dataModelList)
    {
        if(getInstance().userPrefs!=null)
        {
        Gson gson = new Gson(); 
        String json = gson.toJson(dataModelList); 
        getInstance().userPrefs.edit().putString(key, json).apply(); 
        }
    } 
      
    /**
     * Returns null when no user file is loaded or the key is absent; otherwise the list Gson
     * parses, typed through a TypeToken so elements come back as DataModel.
     */
    public static  ArrayList<DataModel> loadUserDataModelList(String key)
    { 
        ArrayList<DataModel> dataModelList = new ArrayList<DataModel>(); 
        if(getInstance().userPrefs!=null)
        {
        String json = getInstance().userPrefs.getString(key, null); 
        if (json!= null)
        {
            
            Gson gson = new Gson(); 
            Type type = new TypeToken<ArrayList<DataModel>>(){}.getType();
            dataModelList = gson.fromJson(json, type); 
            return dataModelList;
        }
        }
            return null;
    } 

    public static void removeIrisKey(final String key)
    {
        getInstance().irisPrefs.edit().remove(key).commit();
    }
    
    /**
     * Written by finishContactSync in SavedContactsSyncer; 0 when unset or when no user file is
     * loaded.
     */
    public static long getEnterpriseContactSyncTime()
    {
        if(getInstance().userPrefs!=null)
        {
            return getInstance().userPrefs.getLong("savedEnterpriseConatctSyncTime",0);
        }        
        return 0;
    }
    
    /**
     * Separators are stripped only from non-empty numbers, e.g. "555-123 4567" becomes
     * "5551234567"; null or empty comes back as is.
     */
    public static String getUserPhoneNumber(String defValue)
    {
        String number = getUserString("uPhoneNo", defValue);
        if (!TextUtils.isEmpty(number))
        {
            return PhoneNumberUtils.stripSeparators(number);
        }
        else
        {
            return number;
        }
    }
    
    /**
     * Clearing also drops the IS_ENCRYPTED marker, so the next loadUserPrefs for that user runs
     * the wipe-and-mark step again on the empty file.
     */
    public static void deleteUserPreferences()
    {
        Logger.debug("PreferenceUtil", "Delete User Preferences");
        if(getInstance().userPrefs!=null)
        {
            getInstance().userPrefs.edit().clear().commit();
        }
        getInstance().clearServerConfig();
    }
    
    public void clearCachedPassword()
    {
        cachedPassword = null;
    }

    /**
     * Only in appearance mode 0, sets key_dark_mode to whether AppUtils.getNightMode returns 2.
     * The contains check is needed because a missing key reads as false, which would otherwise
     * skip the first write when darkMode is false.
     */
    public static void syncDarkModePreference()
    {
        if (getIntValue("key_appearance_mode", 0) == 0)
        {
            final boolean darkMode = (AppUtils.getNightMode(AppUtils.getAppContext())
                    == 2);
            if (getBooleanValue("key_dark_mode",false) != darkMode ||
                    !getInstance().irisPrefs.contains("key_dark_mode"))
            {
                // Set device dark mode pref value
                Logger.debug("PreferenceUtil", "[DarkMode] Set device system pref value");
                PreferenceUtil.setBooleanValue("key_dark_mode", darkMode);
            }
        }
    }
}
