package com.obrovio.sqliteprovider.connectors.entities;

/**
 * A select on one table as the web UI describes it (read with Gson): the fields (all when empty),
 * either a list of where clauses or a raw SQL filter, group by, order by and limit {offset, count}.
 */
public class SingleQuery {

	/**
	 * Gson fills fields by their names, so renaming one breaks reading the web UI's JSON. A field
	 * absent from the JSON stays null.
	 */
	private String tableName;
	private String[] fields;
	private WhereClause[] whereClause;
	private String filter;
	private String[] groupBy;
	private String[] orderBy;
	private int[] limit;

	public String getTableName() {
		return tableName;
	}

	public String[] getFields() {
		return fields;
	}

	public WhereClause[] getWhereClause() {
		return whereClause;
	}

	/**
	 * Raw SQL put after WHERE when there are no where clauses.
	 */
	public String getFilter() {
		return filter;
	}

	public String[] getGroupBy() {
		return groupBy;
	}

	public String[] getOrderBy() {
		return orderBy;
	}

	public int[] getLimit() {
		return limit;
	}

	/**
	 * field operator value, joined to the next clause by logicOperator ("AND" or "OR"). A null
	 * value tests IS NULL.
	 */
	public static class WhereClause {

		/**
		 * These names are JSON keys as well, so they can't be renamed alone.
		 */
		private String field;
		private String value;
		private String operator;
		private String logicOperator;

		public String getField() {
			return field;
		}

		public String getValue() {
			return value;
		}

		public String getOperator() {
			return operator;
		}

		public String getLogicOperator() {
			return logicOperator;
		}
	}
}
