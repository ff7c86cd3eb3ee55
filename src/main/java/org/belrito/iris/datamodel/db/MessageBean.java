/*
 * Carries one message for the chat screens: ids, chat type, sender and receiver, text, status and
 * two times, plus display state that the list sets later. The constructor fixes the message data;
 * messageViewType, balloonPosition and showDayView start at 0, 0 and false and are filled in by
 * the code that lays out the list. MessageTypeAdapter builds these from the server's JSON, with
 * toName, subject and thread always null and sender set to the "from" value. getTimeStamp returns
 * createdTs, so setCreatedTs also moves the message in the day grouping.
 */
package org.belrito.iris.datamodel.db;

import org.belrito.iris.callbacks.DayViewListener;

import java.io.Serializable;

/**
 * One message, or the latest message of a conversation in the conversation list: its window
 * (conversation) id, chat type ("chat" or "groupchat"), sender and receiver, text and times.
 */
public class MessageBean implements DayViewListener, Serializable {
	private String messageId;
	/**
	 * The conversation id; in MessageTypeAdapter it comes from the JSON field "windowId".
	 */
	private String windowId;
	private String type;
	private String toName;
	private String from;
	private String to;
	private String body;
	private String sender;
	private int status;
	private boolean isSender;
	private String subject;
	private String thread;
	private long createdTs;
	private long updatedTs;
	private int messageViewType;
	private int balloonPosition;
	private boolean showDayView;

	public MessageBean(String messageId, String windowId, String type, String toName, String from,
			String to, String body, String sender, int status, boolean isSender, String subject,
			String thread, long createdTs, long updatedTs) {
		this.messageId = messageId;
		this.windowId = windowId;
		this.type = type;
		this.toName = toName;
		this.from = from;
		this.to = to;
		this.body = body;
		this.sender = sender;
		this.status = status;
		this.isSender = isSender;
		this.subject = subject;
		this.thread = thread;
		this.createdTs = createdTs;
		this.updatedTs = updatedTs;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getWindowId() {
		return this.windowId;
	}

	/** The chat type, "chat" or "groupchat". */
	public String getType() {
		return this.type;
	}

	public String getFrom() {
		return this.from;
	}

	public String getTo() {
		return this.to;
	}

	public String getBody() {
		return this.body;
	}

	/** The name the message is shown under. */
	public String getSender() {
		return this.sender;
	}

	/** True when the user sent the message. */
	public int getStatus() {
		// The raw int read from the JSON field "msgStatus" by MessageTypeAdapter, or 0 when that
		// field is missing or null.
		return status;
	}

	public boolean isSender() {
		return this.isSender;
	}

	public long getCreatedTs() {
		return this.createdTs;
	}

	/**
	 * Also changes what getTimeStamp returns, since both read createdTs.
	 */
	public void setCreatedTs(long createdTs) {
		this.createdTs = createdTs;
	}

	public void setUpdatedTs(long updatedTs) {
		this.updatedTs = updatedTs;
	}

	/**
	 * Uses createdTs, so day headers follow the creation time and not updatedTs.
	 */
	@Override
	public long getTimeStamp() {
		return this.createdTs;
	}

	/**
	 * 0 until setMessageViewType has been called.
	 */
	public int getMessageViewType() {
		return this.messageViewType;
	}

	public void setMessageViewType(int messageViewType) {
		this.messageViewType = messageViewType;
	}

	/** 1 starts a new balloon, 2 continues the one above. */
	public void setBalloonPosition(int balloonPosition) {
		this.balloonPosition = balloonPosition;
	}

	public int getBalloonPosition() {
		return balloonPosition;
	}

	@Override
	public void setShowDayView(boolean open) {
		this.showDayView = open;
	}

	/** True when a day header is shown above the message. */
	public boolean isShowDayView() {
		return showDayView;
	}
}
