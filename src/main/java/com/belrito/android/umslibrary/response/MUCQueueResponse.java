/*
 * Each waiting request is a Request entry in queue, kept in the order the reply lists them. The
 * list is null, not empty, when the reply omits it.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The requests to enter the user's rooms that wait for an answer.
 */
public class MUCQueueResponse extends UMSResponse {

    private List<Request> queue;

    public List<Request> getQueue() {
        return queue;
    }

    /**
     * One waiting request: its id, the room, the nickname the guest gave, and when it came.
     */
    public static class Request {

        private String iqId;
        private String roomJid;
        private String nick;
        /**
         * A long that reads 0 when the reply omits the time. The reply's values are used as they
         * arrive, with no conversion here.
         */
        private long time;

        public String getIqId() {
            return iqId;
        }

        public String getRoomJid() {
            return roomJid;
        }

        public String getNick() {
            return nick;
        }

        public long getTime() {
            return time;
        }
    }
}
