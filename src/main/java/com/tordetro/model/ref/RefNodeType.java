/*
 * Codes for table, column and rule nodes, with case-insensitive checks that return false for null
 * or padded input.
 */
package com.tordetro.model.ref;

public class RefNodeType {

	public static final String TABLE = "TBL";
	public static final String COLUMN = "COL";
	public static final String RULE = "RLS";


	public static boolean isTable(String nodeType) {
		return TABLE.equalsIgnoreCase(nodeType);
	}

	public static boolean isColumn(String nodeType) {
		return COLUMN.equalsIgnoreCase(nodeType);
	}

	public static boolean isRule(String nodeType) {
		return RULE.equalsIgnoreCase(nodeType);
	}

}
