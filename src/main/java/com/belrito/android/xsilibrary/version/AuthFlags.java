/*
 * Mutable holder for two booleans, both false by default, which RestClient's authentication probe
 * fills from the www-authenticate response header.
 */
package com.belrito.android.xsilibrary.version;

public class AuthFlags {
    private boolean bearer;
    private boolean broadworksSso;

    public boolean getBearer() {
        return bearer;
    }

    public void setBearer(boolean bearer) {
        this.bearer = bearer;
    }

    public boolean getBroadworksSso() {
        return broadworksSso;
    }

    public void setBroadworksSso(boolean broadworksSso) {
        this.broadworksSso = broadworksSso;
    }
}
