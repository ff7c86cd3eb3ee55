/*
 * Callback through which the call module sizes the local and remote video views and reports the
 * remote video starting or stopping.
 */
package com.belrito.android.common.calls;

/**
 * Told how the video of the current call should be laid out.
 */
public interface VideoViewsAspectRatioListener {

    void setLocalVideoViewAspectRatio(float aspectRatio);

    void setRemoteVideoViewAspectRatio(float aspectRatio);

    void onRemoteVideoStarted();

    void onRemoteVideoStopped();
}
