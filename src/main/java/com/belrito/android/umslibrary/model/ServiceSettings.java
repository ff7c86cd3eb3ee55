/*
 * ServiceSettings has no constructor or setters, so nothing here changes its fields. Left
 * unfilled, getName returns null and isVisible returns false.
 */
package com.belrito.android.umslibrary.model;

/**
 * One call-settings service of the config: its name and whether the settings page shows it.
 */
public class ServiceSettings {

    private String name;
    private boolean visible;

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
