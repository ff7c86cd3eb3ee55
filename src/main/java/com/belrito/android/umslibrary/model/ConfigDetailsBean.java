/*
 * Holds the client configuration as Gson decodes it, exposing getters only. The nested Adapter
 * first rewrites text flags such as "yes" into JSON booleans on the boolean fields declared
 * directly in this class. It then hands the object to a plain Gson, which does the actual field
 * mapping. Boolean fields with an initialiser stay true when the JSON omits them, and the rest
 * stay false; the Integer expiry field stays null when absent, so its getter can substitute a
 * default.
 */
package com.belrito.android.umslibrary.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The user's client configuration: the messaging account, deployment, calling options, links,
 * rooms, directory sources and version control. It is kept as JSON under CONFIG_DATA.
 */
public class ConfigDetailsBean {

    private String username;
    private String password;
    private String deploymentType;
    /**
     * Nested objects and lists stay null when the config omits them, and their getters return null
     * rather than empty values.
     */
    private DeploymentModel deploymentModel;
    private LinkBean linkBean;
    private VersionControl versionControl;
    private List<ServiceSettings> services;
    private List<CallSettingParameter> parameters;
    private String webCallSettingsUrl;
    private String sipUsername;
    private String defaultCallingService;
    /**
     * The contact cache limit and interval arrive as strings and are returned unparsed.
     */
    private String savedContactCachedLimit;
    private String savedContactCacheInterval;
    /**
     * Declared as Integer rather than int, so an absent value stays null and can be told apart
     * from a configured 0.
     */
    private Integer passwordExpiryWarnBeforeDays;
    /**
     * These three default to true: Gson builds the bean through its implicit no-argument
     * constructor, so the initialisers survive when the config omits the keys.
     */
    private boolean messageGatewayEnabled = true;
    private boolean dialpadDisplayEnabled = true;
    private boolean callPullEnabled = true;
    /**
     * The remaining flags have no initialiser and are false when the config leaves them out.
     */
    private boolean onlyVoIPCallingModeSupported;
    private boolean phoneNumberEnabled;
    private boolean previewUrlSchemeNumberToDialInDialPad;
    private boolean defaultUseVoipEnabled;
    private boolean callVoipEnabled;
    private boolean callBackEnabled;
    private boolean callThroughEnabled;
    private boolean nativeCallingEnabled;
    private boolean forceVoipOnly;
    private boolean roomsEnabled;
    private boolean myRoomEnabled;
    private boolean myRoomShowEnabled;
    private boolean webexCrossLaunch;
    private boolean directorySearch;
    private boolean enterpriseSourceEnabled;
    private boolean personalSourceEnabled;
    private boolean enterpriseCommonSourceEnabled;
    private boolean groupCommonSourceEnabled;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public VersionControl getVersionControl() {
        return versionControl;
    }

    public List<ServiceSettings> getServices() {
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    public String getWebCallSettingsUrl() {
        return webCallSettingsUrl;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getDefaultCallingService() {
        return defaultCallingService;
    }

    public String getSavedContactCachedLimit() {
        return savedContactCachedLimit;
    }

    public String getSavedContactCacheInterval() {
        return savedContactCacheInterval;
    }

    /**
     * The configured number of days, or the given default when the config sets none.
     */
    public int getPasswordExpiryWarnBeforeDays(int defaultDays) {
        // For example, with no value configured, getPasswordExpiryWarnBeforeDays(7) returns 7.
        // With 0 configured it returns 0, not the default, because only null falls back.
        return passwordExpiryWarnBeforeDays != null ? passwordExpiryWarnBeforeDays : defaultDays;
    }

    public boolean isMessageGatewayEnabled() {
        return messageGatewayEnabled;
    }

    public boolean isDialpadDisplayEnabled() {
        return dialpadDisplayEnabled;
    }

    public boolean isCallPullEnabled() {
        return callPullEnabled;
    }

    public boolean isOnlyVoIPCallingModeSupported() {
        return onlyVoIPCallingModeSupported;
    }

    public boolean isPhoneNumberEnabled() {
        return phoneNumberEnabled;
    }

    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return previewUrlSchemeNumberToDialInDialPad;
    }

    public boolean isDefaultUseVoipEnabled() {
        return defaultUseVoipEnabled;
    }

    public boolean isCallVoipEnabled() {
        return callVoipEnabled;
    }

    public boolean isCallBackEnabled() {
        return callBackEnabled;
    }

    public boolean isCallThroughEnabled() {
        return callThroughEnabled;
    }

    public boolean isNativeCallingEnabled() {
        return nativeCallingEnabled;
    }

    /**
     * Reads forceVoipOnly, a flag separate from onlyVoIPCallingModeSupported; each of the two is
     * decoded on its own.
     */
    public boolean forceVOIPOnly() {
        return forceVoipOnly;
    }

    public boolean isRoomsEnabled() {
        return roomsEnabled;
    }

    public boolean isMyRoomEnabled() {
        return myRoomEnabled;
    }

    public boolean isMyRoomShowEnabled() {
        return myRoomShowEnabled;
    }

    public boolean getWebexCrossLaunch() {
        return webexCrossLaunch;
    }

    public boolean showDirectorySearch() {
        return directorySearch;
    }

    public boolean getEnterpriseSourceEnabled() {
        return enterpriseSourceEnabled;
    }

    public boolean getPersonalSourceEnabled() {
        return personalSourceEnabled;
    }

    public boolean getEnterpriseCommonSourceEnabled() {
        return enterpriseCommonSourceEnabled;
    }

    public boolean getGroupCommonSourceEnabled() {
        return groupCommonSourceEnabled;
    }

    /**
     * Automatic upgrade settings: where to download the app, and the versions that must or
     * should be installed.
     */
    public static class VersionControl {

        private boolean automaticUpdateEnabled;
        /**
         * The download link and both versions are kept as plain strings; comparing them with the
         * installed version happens elsewhere.
         */
        private String downloadLink;
        private String mandatoryAppVersion;
        private String recommendedAppVersion;

        public boolean isAutomaticUpdateEnabled() {
            return automaticUpdateEnabled;
        }

        public String getDownloadLink() {
            return downloadLink;
        }

        public String getMandatoryAppVersion() {
            return mandatoryAppVersion;
        }

        public String getRecommendedAppVersion() {
            return recommendedAppVersion;
        }
    }

    /**
     * Config documents write their flags as text ("true", "1", "yes", "on"). Such values of the
     * bean's boolean fields are read as booleans before the usual decoding.
     */
    public static class Adapter implements JsonDeserializer<ConfigDetailsBean> {

        /**
         * A plain Gson without this adapter, so decoding the patched object does not recurse back
         * into deserialize. It also carries none of the exclusion strategies or adapters
         * registered on the calling Gson.
         */
        private static final Gson GSON = new Gson();

        @Override
        public ConfigDetailsBean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Input that is not an object skips the rewrite and goes straight to Gson, which turns
            // a JSON null into a null bean.
            if (json != null && json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                // getDeclaredFields covers only this class's own fields, so booleans inside
                // VersionControl, LinkBean or other nested beans are not rewritten.
                for (Field field : ConfigDetailsBean.class.getDeclaredFields()) {
                    JsonElement value = object.get(field.getName());
                    // Only string values on boolean-typed fields change; real JSON booleans,
                    // numbers and values of other fields pass through as they are.
                    if (field.getType() == boolean.class && value != null && value.isJsonPrimitive()
                            && value.getAsJsonPrimitive().isString()) {
                        // For example, " Yes " trims to "Yes" and becomes true, and "1" becomes
                        // true. "01", "no" or "enabled" become false, and unknown text never
                        // raises an error.
                        String text = value.getAsString().trim();
                        // addProperty replaces the value inside the given JsonObject, so the
                        // caller's tree is changed as well.
                        object.addProperty(field.getName(), "true".equalsIgnoreCase(text) || "1".equals(text)
                                || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text));
                    }
                }
            }
            // The patched tree is mapped onto fields by name; typeOfT and context are not used.
            return GSON.fromJson(json, ConfigDetailsBean.class);
        }
    }
}
