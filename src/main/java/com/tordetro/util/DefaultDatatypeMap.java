package com.tordetro.util;

import org.json.simple.JSONObject;

/**
 * Column type names (ResultSetMetaData.getColumnTypeName, upper case) to the type ids of the analytics profile.
 * Types not listed are STR.
 */
public class DefaultDatatypeMap {

	private static final String[][] TYPES = {
			{ "NUM", "INT", "INT2", "INT4", "INT8", "INTEGER", "SMALLINT", "TINYINT", "MEDIUMINT", "BIGINT", "SERIAL", "BIGSERIAL",
					"INT UNSIGNED", "BIGINT UNSIGNED", "SMALLINT UNSIGNED", "TINYINT UNSIGNED", "MEDIUMINT UNSIGNED", "YEAR" },
			{ "DEC", "NUMERIC", "DECIMAL", "NUMBER", "FLOAT", "FLOAT4", "FLOAT8", "REAL", "DOUBLE", "DOUBLE PRECISION", "MONEY",
					"DECIMAL UNSIGNED", "DOUBLE UNSIGNED", "FLOAT UNSIGNED", "BINARY_FLOAT", "BINARY_DOUBLE" },
			{ "DTM", "TIMESTAMP", "TIMESTAMPTZ", "DATETIME", "DATETIME2", "SMALLDATETIME", "DATETIMEOFFSET", "TIMESTAMP_NTZ",
					"TIMESTAMP_LTZ", "TIMESTAMP_TZ" },
			{ "DTE", "DATE" },
			{ "TIM", "TIME", "TIMETZ" },
			{ "BOL", "BOOL", "BOOLEAN", "BIT" },
			{ "BLB", "BLOB", "BYTEA", "LONGBLOB", "MEDIUMBLOB", "TINYBLOB", "BINARY", "VARBINARY", "IMAGE", "RAW" } };

	@SuppressWarnings("unchecked")
	public static JSONObject getDatatypeMap() {
		JSONObject datatypeMap = new JSONObject();
		for (String[] types : TYPES) {
			for (int i = 1; i < types.length; i++) {
				datatypeMap.put(types[i], types[0]);
			}
		}
		return datatypeMap;
	}
}
