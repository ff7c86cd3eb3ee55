/*
 * Builds the FileProvider authority from the running package name plus ".fileprovider"; it must
 * equal the authority the manifest declares.
 */
package org.belrito.iris.util;

import android.content.Context;

/**
 * The authority of the app's FileProvider, declared in the manifest as
 * "${applicationId}.fileprovider".
 */
public final class FileProviderAuthorities {

    private FileProviderAuthorities() {
    }

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }
}
