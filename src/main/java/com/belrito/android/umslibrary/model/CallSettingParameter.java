/*
 * Read-only holder for one config parameter, filled by Gson from the config JSON; it has no
 * setters.
 */
package com.belrito.android.umslibrary.model;

/**
 * A key/value parameter of the config, with the type ("boolean", "integer", "decimal", "string")
 * the value is sent as.
 */
public class CallSettingParameter {

    private String key;
    /**
     * The value stays a string whatever the type says; conversion is left to whoever reads it.
     */
    private String value;
    private String type;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
