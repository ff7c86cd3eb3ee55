package com.belrito.android.xsilibrary.core;

/**
 * The directories a search can run against.
 */
public enum AccountType {
    ENTERPRISE,
    ENTERPRISE_COMMON,
    GROUP_COMMON,
    PERSONAL
}
