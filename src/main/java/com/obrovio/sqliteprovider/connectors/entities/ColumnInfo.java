package com.obrovio.sqliteprovider.connectors.entities;

/**
 * One row of "PRAGMA table_info": column id, name, declared type, NOT NULL flag, default value and
 * position in the primary key (0 when not part of it).
 */
public class ColumnInfo {

	private int cid;
	private String name;
	private String type;
	/**
	 * 1 when the column is declared NOT NULL, else 0.
	 */
	private int notnull;
	/**
	 * The default as SQL text, with quotes included for a string default. null when the column has
	 * none.
	 */
	private String dflt_value;
	private int pk;

	public ColumnInfo() {
	}

	public String getName() {
		return name;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setNotnull(int notnull) {
		this.notnull = notnull;
	}

	public void setDflt_value(String dflt_value) {
		this.dflt_value = dflt_value;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}
}
