// Stand-in for the SCF messaging/presence SDK (com.cisco.uc.impl), which no registry serves: the
// client settings given at connect.
package com.cisco.uc.impl;

public class SparkClientContext {
    public String clientId;
    public String clientSecret;
    public String dbPath;
    public String wdmDeviceType;
    public String appVersion;
    public String osVersion;
    public String osLang;
    public String platformInfo;
    public String appType;
    public String productName;
    public String wdmUrl;
    public String ciUrl;
    public String userAgent;
}
