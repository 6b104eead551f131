/*
 * Names the supported source types and tests a string against each one, ignoring case, so "JDBC"
 * matches; null matches neither.
 */
package com.tordetro.workflow.model.Ref;

public class RefSourceType {
	public static final String JDBC = "jdbc";
	public static final String REST_API = "rest_api";
	
	public static boolean isJdbc(String srcType) {
	    return JDBC.equalsIgnoreCase(srcType);
	}
	public static boolean isRestApi(String srcType) {
	    return REST_API.equalsIgnoreCase(srcType);
	}

}
