/*
 * Reads the key/value parameters of the app's current config into a map held by one shared
 * instance, and answers feature switches from that map. getParameter builds the map on its first
 * call through reloadConfig. After that the map is kept as it is until reloadConfig is called
 * again, so a newer config is only seen after a reload. The device lookup works separately: it
 * takes the XSI session's device list and returns the first device whose type starts with the type
 * name for this kind of device, read from resources.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.Device;
import com.bt.btcloudvoice.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * Feature switches from the parameters of the server's config ("contactList", "gateway", "im",
 * "dualPersona"; each on unless the config sets it to false), and the XSI access device of this
 * kind of device.
 */
public class ConfigManager {

    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * still share one instance.
     */
    private static ConfigManager instance;

    private Map<String, String> parameters;

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Takes the parameters of the config the app holds now.
     */
    public synchronized void reloadConfig() {
        // A fresh map replaces the old one, so keys missing from the new config disappear; with no
        // config or no parameter list the map stays empty and every switch reads as on.
        parameters = new HashMap<>();
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        List<CallSettingParameter> list = config != null ? config.getParameters() : null;
        if (list != null) {
            for (CallSettingParameter parameter : list) {
                // When a key appears twice in the list, the later value overwrites the earlier
                // one.
                parameters.put(parameter.getKey(), parameter.getValue());
            }
        }
    }

    /**
     * A config parameter's value, or null.
     */
    public synchronized String getParameter(String key) {
        // Built lazily, and under the same lock as reloadConfig, so a reader never sees a map that
        // is still being filled.
        if (parameters == null) {
            reloadConfig();
        }
        return parameters.get(key);
    }

    private boolean isOn(String key) {
        String value = getParameter(key);
        // A missing, empty or any other value counts as on: null, "true" and "0" give true, while
        // "false" or "FALSE" give false.
        return TextUtils.isEmpty(value) || !"false".equalsIgnoreCase(value);
    }

    public boolean isContactListEnabled() {
        return isOn("contactList");
    }

    public boolean isGatewayEnabled() {
        return isOn("gateway");
    }

    public boolean isImEnabled() {
        return isOn("im");
    }

    /**
     * The dual persona (business, personal or hidden number) call choice.
     */
    public boolean isFeatureEnabled() {
        return isOn("dualPersona");
    }

    /**
     * The user's XSI access device of this kind (tablet or mobile), by its type name, or null.
     */
    public Device getDeviceConfig(boolean isTablet) {
        List<Device> devices = XsiSessionManager.getInstance().getDeviceList();
        if (devices == null) {
            return null;
        }
        // The resource text is matched as a case-insensitive prefix, so longer device type names
        // also match; the first match in list order wins.
        String type = AppUtils.getAppContext().getString(isTablet
                ? R.string.device_type_connect_tablet : R.string.device_type_connect_mobile);
        for (Device device : devices) {
            // Devices with no type are skipped, and both sides are lower-cased in the default
            // locale.
            if (device.getDeviceType() != null
                    && device.getDeviceType().toLowerCase().startsWith(type.toLowerCase())) {
                return device;
            }
        }
        return null;
    }
}
