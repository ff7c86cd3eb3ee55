package com.belrito.android.xsilibrary.core;

/**
 * One voice message. Messages sort newest first.
 */
public class Voicemail implements Comparable<Voicemail> {

    private final String id;
    private final String name;
    private final String number;
    private final String userId;
    private final long time;
    private final int duration;
    private final int folder;
    private final boolean isNew;

    /**
     * @param time     when it was left, in milliseconds since the epoch
     * @param duration its length in milliseconds
     * @param folder   the server folder it is kept in
     */
    public Voicemail(String id, String name, String number, String userId, long time, int duration,
                     int folder, boolean isNew) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.userId = userId;
        this.time = time;
        this.duration = duration;
        this.folder = folder;
        this.isNew = isNew;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getUserId() {
        return userId;
    }

    public long getTime() {
        return time;
    }

    public int getDuration() {
        return duration;
    }

    public int getFolder() {
        return folder;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public int compareTo(Voicemail other) {
        return Long.compare(other.time, time);
    }
}
