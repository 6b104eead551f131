/*
 * Names the two custom function kinds and tests a string against each one, ignoring case.
 */
package com.tordetro.workflow.model.Ref;

public class RefCustomFunctionType {
	public static final String CODE = "CODE";
	public static final String URL = "URL";
	
	public static boolean isCode(String funcType) {
	    // A null type matches neither kind.
	    return CODE.equalsIgnoreCase(funcType);
	}
	public static boolean isUrl(String funcType) {
	    return URL.equalsIgnoreCase(funcType);
	}

}
