/*
 * A plain holder of three string ids that link a group conversation to one of its members; no
 * lookup or check is done here, and every field is null until set.
 */
package org.belrito.iris.datamodel.db;

/**
 * One member of a group conversation: the conversation, the member, and the row's own id.
 */
public class GroupMsgMember {
	private String convId;
	private String memberId;
	private String groupMemberId;

	public GroupMsgMember() {
	}

	public GroupMsgMember(String convId, String memberId, String groupMemberId) {
		this.convId = convId;
		this.memberId = memberId;
		this.groupMemberId = groupMemberId;
	}

	public String getConvId() {
		return this.convId;
	}

	public void setConvId(String convId) {
		this.convId = convId;
	}

	public String getMemberId() {
		return this.memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getGroupMemberId() {
		return this.groupMemberId;
	}

	public void setGroupMemberId(String groupMemberId) {
		this.groupMemberId = groupMemberId;
	}
}
