/*
 * A plain holder for one cached avatar row. The empty constructor and setters fill it field by
 * field, and the full constructor builds it at once.
 */
package org.belrito.iris.datamodel.db;

/**
 * A cached avatar image: the file it is stored in, its type and size, keyed by the owner's key.
 */
public class Avatar {
	private String key;
	private String path;
	private String mimeType;
	/**
	 * Boxed so it can be null when unknown; unboxing a null into a long would throw.
	 */
	private Long size;
	private Long timestamp;

	public Avatar() {
	}

	public Avatar(String key, String path, String mimeType, Long size, Long timestamp) {
		this.key = key;
		this.path = path;
		this.mimeType = mimeType;
		this.size = size;
		this.timestamp = timestamp;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Long getSize() {
		return this.size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
