/*
 * Works out which API version string to send for several feature areas, using the server's major
 * and minor version and the endpoint versions the server advertises. loadFeatures sets six private
 * flags, and each flag-based getter returns its higher version only when its flag is set,
 * otherwise "20.0". The flags start false and change only inside loadFeatures, so it must run
 * before the getters give server-specific answers. getVersionFor, getApiVersion21,
 * getDefaultVersion and getBaseVersion ignore the flags entirely.
 */
package com.belrito.android.xsilibrary.version;

import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.EndpointInfo;
import com.belrito.android.xsilibrary.core.ServerInfo;
import com.belrito.android.xsilibrary.core.VersionEntry;

public class ApiVersion {
    private boolean enterpriseDirectories212 = false;
    private boolean version211 = false;
    private boolean profileVersion217 = false;
    private boolean enterpriseDirectories215 = false;
    private boolean version21Plus = false;
    private boolean version225 = false;

    /**
     * Only ENTERPRISE accounts get a raised version. The checks run from newest to oldest, so the
     * highest supported level wins. Example: a 21.3 server sets only the 21.2 flag, so ENTERPRISE
     * gets "21.2" and every other account type gets "20.0".
     */
    public String getEnterpriseVersion(AccountType accountType) {
        if (version21Plus && AccountType.ENTERPRISE == accountType) {
            return "22.0";
        }
        if (enterpriseDirectories215 && AccountType.ENTERPRISE == accountType) {
            return "21.5";
        }
        if (enterpriseDirectories212 && AccountType.ENTERPRISE == accountType) {
            return "21.2";
        } else {
            return "20.0";
        }
    }

    public String getVersionFor(boolean featureActive) {
        return featureActive ? "20.0" : "19.0";
    }

    public String getVoiceVersion() {
        return version211 ? "21.1" : "20.0";
    }

    public String getProfileVersion() {
        return profileVersion217 ? "21.7" : "20.0";
    }

    public String getApiVersion21() {
        return "21.0";
    }

    public String getDefaultVersion() {
        return getApiVersion21();
    }

    public String getBaseVersion() {
        return "20.0";
    }

    /**
     * Example: a 22.5 server sets the flag and gets "22.5", while a 22.4 server gets "20.0" unless
     * the voicemail refresh endpoint lists "22.5".
     */
    public String getVoicemailRefreshVersion() {
        return version225 ? "22.5" : "20.0";
    }

    public boolean getEnterpriseDirectories215() {
        return enterpriseDirectories215;
    }

    /**
     * Every flag is computed into a local and all six fields are written together at the end, so
     * an exception while reading serverInfo leaves the previous flags untouched.
     */
    public void loadFeatures(ServerInfo serverInfo) {
        boolean version21PlusTmp = false;
        boolean enterpriseDirectories215Tmp = false;
        boolean enterpriseDirectories212Tmp = false;
        boolean profileVersion217Tmp = false;
        boolean version211Tmp = false;
        boolean version225Tmp = false;

        version21PlusTmp = serverInfo.getMajorVersion() > 21;

        // Example: a 21.6 server sets the 21.5, 21.2 and 21.1 flags but not the 21.7 profile flag,
        // because 6 > 6 is false.
        enterpriseDirectories215Tmp = serverInfo.getMajorVersion() > 21
                || (serverInfo.getMajorVersion() == 21 && serverInfo.getMinorVersion() >= 5);

        enterpriseDirectories212Tmp = serverInfo.getMajorVersion() > 21
                || (serverInfo.getMajorVersion() == 21 && serverInfo.getMinorVersion() > 1);

        profileVersion217Tmp = serverInfo.getMajorVersion() > 21
                || (serverInfo.getMajorVersion() == 21 && serverInfo.getMinorVersion() > 6);

        version211Tmp = serverInfo.getMajorVersion() > 21
                || (serverInfo.getMajorVersion() == 21 && serverInfo.getMinorVersion() > 0);

        version225Tmp = serverInfo.getMajorVersion() > 22
                || (serverInfo.getMajorVersion() == 22 && serverInfo.getMinorVersion() > 4);

        String enterpriseDirectoriesEndpoint = "/v2.0/user/%userid%/directories/enterprise";
        String profilePath = "/v2.0/user/%userid%/profile";
        String endpointPath = "/v2.0/user/%userid%/voicemessagingmessages/refresh";

        // Endpoint advertisements can only turn flags on, never off, so a server whose own version
        // is too low still gets a version that it lists for one of these exact paths.
        for (EndpointInfo endpointInfo : serverInfo.getEndpoints()) {

            if (endpointInfo.getPath().equals(enterpriseDirectoriesEndpoint)) {
                for (VersionEntry version : endpointInfo.getVersions()) {
                    if (version.getVersion().equals("21.2")) {
                        enterpriseDirectories212Tmp = true;
                    }
                    if (version.getVersion().equals("21.5")) {
                        enterpriseDirectories215Tmp = true;
                    }
                }
            }

            if (endpointInfo.getPath().equals(profilePath)) {
                for (VersionEntry version : endpointInfo.getVersions()) {
                    if (version.getVersion().equals("21.7")) {
                        profileVersion217Tmp = true;
                    }
                }
            }

            // Once the 22.5 flag is true, later matching entries are skipped because they could
            // not change it.
            if (!version225Tmp && endpointInfo.getPath().equals(endpointPath)) {
                for (VersionEntry version : endpointInfo.getVersions()) {
                    if (version.getVersion().equals("22.5")) {
                        version225Tmp = true;
                    }
                }
            }
        }

        this.enterpriseDirectories212 = enterpriseDirectories212Tmp;
        this.enterpriseDirectories215 = enterpriseDirectories215Tmp;
        this.version211 = version211Tmp;
        this.version21Plus = version21PlusTmp;
        this.profileVersion217 = profileVersion217Tmp;
        this.version225 = version225Tmp;
    }
}
