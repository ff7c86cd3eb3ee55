package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Identity of a contact; only key takes part in equality, while version and label are ignored.
 */
public class ContactKey implements Serializable {
    private String key = "";
    private int version = -1;
    private String label = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Checks if the supplied key is the same as this key.
     *
     * @param other The key to compare against.
     * @return true if the keys are the same.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ContactKey)) {
            return false;
        }
        ContactKey ck = (ContactKey) other;
        // Null and empty keys compare equal.
        boolean rc = valuesEqual(key, ck.key);
        return rc;
    }

    private boolean valuesEqual(String s1, String s2) {
        return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) || (!TextUtils.isEmpty(s1) && s1.equals(s2));
    }

    /**
     * Returns a hash code value for this key.
     *
     * @return int
     */
    @Override
    public int hashCode() {
        // The fixed offset does not change which keys collide. A null key hashes the same
        // as an empty key.
        return ((96 * 25) + 9) + (TextUtils.isEmpty(key) ? 0 : key.hashCode());
    }
}
