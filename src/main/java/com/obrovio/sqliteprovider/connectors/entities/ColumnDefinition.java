package com.obrovio.sqliteprovider.connectors.entities;

/**
 * A column to create or add: the type is written into the SQL as it is, a null default value means
 * no DEFAULT clause and a length above 0 is written as "(length)".
 */
public class ColumnDefinition {

	/**
	 * Only TEXT can be passed to the full constructor; setType accepts any type text.
	 */
	public enum ColumnType {
		TEXT
	}

	private String name;
	private String type;
	private String defaultValue;
	private boolean primaryKey;
	private boolean autoIncrement;
	private boolean required;
	private boolean unique;
	private int length;

	/**
	 * Leaves name, type and default null, every flag false and length 0.
	 */
	public ColumnDefinition() {
	}

	public ColumnDefinition(String name, ColumnType type, String defaultValue, boolean primaryKey,
							boolean autoIncrement, boolean required, boolean unique, int length) {
		this.name = name;
		// type must not be null, because its name is read here.
		this.type = type.name();
		this.defaultValue = defaultValue;
		this.primaryKey = primaryKey;
		this.autoIncrement = autoIncrement;
		this.required = required;
		this.unique = unique;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isUnique() {
		return unique;
	}

	public int getLength() {
		return length;
	}
}
