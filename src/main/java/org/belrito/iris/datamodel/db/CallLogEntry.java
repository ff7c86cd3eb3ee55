/*
 * Holds one call-log row as a serializable bean of boxed fields and derives display values from
 * them: which name and address to show, whether the call is outgoing or a group call, and how long
 * it lasted. getDisplayName and getDisplayAddress test isEnabled first and then isGroup to choose
 * between the group fields and the caller fields. Both address paths go through formatForDisplay,
 * so an empty address becomes an empty string and is never passed to PhoneFormatter. isOutgoing,
 * isGroup and getElapsedTime unbox flags, startTime and endTime, so those must be set before
 * calling them.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.Serializable;

import com.belrito.android.format.PhoneFormatter;

public class CallLogEntry implements Serializable {
	private String callId;
	private String callerName;
	private String remoteNumber;
	private String localNumber;
	private String remoteUri;
	private String extension;
	private String groupName;
	private String organization;
	private String email;
	private String jid;
	private String phoneNumber;
	/**
	 * Boxed timestamps; getElapsedTime treats startTime and endTime as milliseconds, since it
	 * divides their difference by 1000 to get seconds.
	 */
	private Long createdAt;
	private Long updatedAt;
	private Long startTime;
	private Long endTime;
	private String title;
	private String location;
	private String note;
	private String type;
	/**
	 * Compared by whole value in isOutgoing and isGroup; because it is unboxed there, a null value
	 * throws NullPointerException.
	 */
	private Integer flags;
	/**
	 * Nullable; isEnabled reads null the same as false.
	 */
	private Boolean enabled;

	public CallLogEntry() {
	}

	/**
	 * Assigns all 21 fields in parameter order; no argument is checked or defaulted.
	 */
	public CallLogEntry(String callId,
			String callerName,
			String remoteNumber,
			String localNumber,
			String remoteUri,
			String extension,
			String groupName,
			String organization,
			String email,
			String jid,
			String phoneNumber,
			Long createdAt,
			Long updatedAt,
			Long startTime,
			Long endTime,
			String title,
			String location,
			String note,
			String type,
			Integer flags,
			Boolean enabled) {
		this.callId = callId;
		this.callerName = callerName;
		this.remoteNumber = remoteNumber;
		this.localNumber = localNumber;
		this.remoteUri = remoteUri;
		this.extension = extension;
		this.groupName = groupName;
		this.organization = organization;
		this.email = email;
		this.jid = jid;
		this.phoneNumber = phoneNumber;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.location = location;
		this.note = note;
		this.type = type;
		this.flags = flags;
		this.enabled = enabled;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getCallerName() {
		return callerName;
	}

	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}

	public String getRemoteNumber() {
		return remoteNumber;
	}

	public void setRemoteNumber(String remoteNumber) {
		this.remoteNumber = remoteNumber;
	}

	public String getLocalNumber() {
		return localNumber;
	}

	public void setLocalNumber(String localNumber) {
		this.localNumber = localNumber;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public Long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isOutgoing() {
		// The Integer is unboxed for ==, so only a value of exactly 32 gives true, and a null
		// flags throws NullPointerException.
		return this.flags == 32;
	}

	public boolean isGroup() {
		// Same unboxed equality test as isOutgoing, against 128.
		return this.flags == 128;
	}

	public String getFormattedRemoteNumber() {
		return formatForDisplay(this.remoteNumber);
	}

	public boolean isEnabled() {
		return this.enabled != null && this.enabled.booleanValue();
	}

	public boolean isHuntGroup() {
		// The constant is the receiver of equals, so a null type gives false instead of throwing.
		return "hunt-group".equals(this.type);
	}

	public String getDisplayName() {
		// isGroup is evaluated only when enabled is true, so a disabled or null-enabled entry
		// never reads flags here and falls back to the caller name.
		if (isEnabled() && isGroup()) {
			return getGroupName();
		}
		return getCallerName();
	}

	public String getDisplayAddress() {
		// Same choice as getDisplayName: an enabled group shows its formatted remoteUri, and every
		// other entry shows the formatted remote number.
		if (isEnabled() && isGroup()) {
			return formatForDisplay(getRemoteUri());
		}
		return getFormattedRemoteNumber();
	}

	private String formatForDisplay(String address) {
		// TextUtils.isEmpty covers both null and the empty string, so PhoneFormatter only receives
		// non-empty input.
		if (TextUtils.isEmpty(address)) {
			return "";
		}
		return PhoneFormatter.formatNumber(address);
	}

	public String getElapsedTime() {
		// A zero in either timestamp yields an empty string. Both fields must be non-null, because
		// longValue is called on them.
		if ((this.startTime.longValue() == 0L) || (this.endTime.longValue() == 0L)) {
			return "";
		}
		// Example: a startTime of 1000 and an endTime of 66000 differ by 65000 ms, which divides
		// to 65 seconds and formats as "01:05". Integer division drops any leftover milliseconds.
		return DateUtils.formatElapsedTime((this.endTime.longValue() - this.startTime.longValue()) / 1000L);
	}
}
