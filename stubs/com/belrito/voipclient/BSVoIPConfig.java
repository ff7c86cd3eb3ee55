// Stand-in for com.belrito.voipclient.BSVoIPConfig of the SIP phone stack (a device; no registry
// serves it).
package com.belrito.voipclient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client configuration. The config document is read for its
 * {@code <setting name="..." value="..."/>} entries: "voip-push-notifications" and the feature
 * access codes "fac.&lt;name&gt;" (for example "fac.Call Park").
 */
public class BSVoIPConfig {

    private static final Pattern SETTING = Pattern.compile(
            "<setting\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"\\s*/>");

    final String userAgent;
    final String deviceLinePort;
    final XsiSettings xsiSettings;
    final String uniqueId;
    private final Map<String, String> settings = new HashMap<>();

    public BSVoIPConfig(String configXml, String userAgent, String deviceLinePort, XsiSettings xsiSettings,
            String uniqueId) {
        this.userAgent = userAgent;
        this.deviceLinePort = deviceLinePort;
        this.xsiSettings = xsiSettings;
        this.uniqueId = uniqueId;
        if (configXml != null) {
            Matcher matcher = SETTING.matcher(configXml);
            while (matcher.find()) {
                settings.put(matcher.group(1), matcher.group(2));
            }
        }
    }

    public boolean isVoIPPushNotificationsEnabled() {
        return Boolean.parseBoolean(settings.get("voip-push-notifications"));
    }

    String getFacNumber(String name) {
        return settings.get("fac." + name);
    }
}
