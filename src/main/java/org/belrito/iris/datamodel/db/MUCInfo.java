/*
 * Carries one room event for the chat thread: its type, request id, room, nickname, the guest's
 * names, who invited, and three times. Every value except the day-header flag is fixed by the
 * constructor, and there are no setters for them. Through DayViewListener the thread reads
 * getTimeStamp to place the event and calls setShowDayView when a day header goes above it.
 */
package org.belrito.iris.datamodel.db;

import org.belrito.iris.callbacks.DayViewListener;

import java.io.Serializable;

/**
 * A room event shown in a chat thread or waiting for an answer: a guest's or a member's request
 * to join (with the request id, room, nickname and who invited), or other room information.
 */
public class MUCInfo implements DayViewListener, Serializable {
	private int mucInfoType;
	private String iqId;
	private String roomJid;
	private String participantNick;
	private String firstName;
	private String lastName;
	private String inviterJid;
	private long timeStamp;
	private long timeout;
	private long createdTs;
	private boolean showDayView;

	/**
	 * Only showDayView is left out of the constructor; it starts false until setShowDayView is
	 * called.
	 */
	public MUCInfo(int mucInfoType, String iqId, String roomJid, String participantNick,
			String firstName, String lastName, String inviterJid, long timeStamp, long timeout,
			long createdTs) {
		this.mucInfoType = mucInfoType;
		this.iqId = iqId;
		this.roomJid = roomJid;
		this.participantNick = participantNick;
		this.firstName = firstName;
		this.lastName = lastName;
		this.inviterJid = inviterJid;
		this.timeStamp = timeStamp;
		this.timeout = timeout;
		this.createdTs = createdTs;
	}

	public int getMucInfoType() {
		return this.mucInfoType;
	}

	public String getIqId() {
		return this.iqId;
	}

	public String getRoomJid() {
		return this.roomJid;
	}

	public String getParticipantNick() {
		return this.participantNick;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getInviterJid() {
		return this.inviterJid;
	}

	/**
	 * Returns timeStamp, not createdTs, so the thread places the event by the time given in this
	 * field.
	 */
	@Override
	public long getTimeStamp() {
		return this.timeStamp;
	}

	/** Seconds the request waits for an answer; 0 when the request gives none. */
	public long getTimeout() {
		return this.timeout;
	}

	/** When the request arrived, in milliseconds. */
	public long getCreatedTs() {
		return this.createdTs;
	}

	@Override
	public void setShowDayView(boolean open) {
		this.showDayView = open;
	}
}
