/*
 * A plain mutable holder for the current percent and position text, with no checks on either
 * value.
 */
package org.belrito.iris.voicemail;

/**
 * How far the current voicemail has played: percent of its length and the position as text.
 */
class PlaybackProgress {

    private int progress;
    /**
     * Starts at the text that a zero position formats to, so a voicemail that has not played shows
     * 0:00.
     */
    private String timeText = "0:00";

    int getProgress() {
        return progress;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    String getTimeText() {
        return timeText;
    }

    void setTimeText(String timeText) {
        this.timeText = timeText;
    }
}
