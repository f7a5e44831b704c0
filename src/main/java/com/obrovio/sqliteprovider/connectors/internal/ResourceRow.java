package com.obrovio.sqliteprovider.connectors.internal;

/**
 * A row of _Resources_List: a downloaded resource file, its path on the device and its kind (a
 * ResourceType name).
 */
public class ResourceRow {

	/**
	 * Set only by the constructor, so a row does not change once built.
	 */
	private long id;
	private String path;
	private String type;

	public ResourceRow(long id, String path, String type) {
		this.id = id;
		this.path = path;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}
}
