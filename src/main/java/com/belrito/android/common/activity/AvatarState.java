/*
 * Enumerates the five avatar kinds; NONE stands for no image shown yet.
 */
package com.belrito.android.common.activity;

/**
 * What the call avatar last showed.
 */
enum AvatarState {
    NONE,
    CONFERENCE,
    TEST,
    ROOM,
    USER
}
