package com.obrovio.sqliteprovider.connectors.entities;

import java.util.ArrayList;

/**
 * The columns of a table, in the order "PRAGMA table_info" lists them.
 */
public class TableInfo extends ArrayList<ColumnInfo> {

	public TableInfo() {
	}

	/**
	 * Column names are compared ignoring case, as SQLite does.
	 */
	public boolean containsColumnName(String name) {
		for (ColumnInfo column : this) {
			// Columns with no name are skipped, and a null name matches none.
			if (column.getName() != null && column.getName().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
}
