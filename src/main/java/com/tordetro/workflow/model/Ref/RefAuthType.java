/*
 * Names the accepted authentication types and tests a raw string against each one, ignoring case.
 */
package com.tordetro.workflow.model.Ref;

public class RefAuthType {
	public static final String API_KEY = "API_KEY";
	public static final String BASIC = "BASIC";
	public static final String BEARER = "BEARER";
	
	public static boolean isApiKey(String authType) {
	    // Called on the constant, so a null argument gives false and "api_key" gives true.
	    return API_KEY.equalsIgnoreCase(authType);
	}
	public static boolean isBasic(String authType) {
	    return BASIC.equalsIgnoreCase(authType);
	}
	public static boolean isBearer(String authType) {
	    return BEARER.equalsIgnoreCase(authType);
	}

}
