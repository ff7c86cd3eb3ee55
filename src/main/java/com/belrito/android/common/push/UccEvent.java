/*
 * Push event of the UCC type that keeps the whole payload map as given to setParams instead of
 * parsing fields. params stays null until it is set.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class UccEvent extends PushEvent {
    private HashMap<String, String> params;

    public UccEvent() {
        super(PushEvent.uccType);
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
