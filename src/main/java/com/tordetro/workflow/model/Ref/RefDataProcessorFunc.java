/*
 * Names the data processor functions and tests a string against each name, ignoring case.
 */
package com.tordetro.workflow.model.Ref;

public class RefDataProcessorFunc {
	public static final String EXTRACT_MAC_ADDRESS = "EXTRACT_MAC_ADDRESS";
	public static final String CONVERT_TO_ARRAY = "CONVERT_TO_ARRAY";
	
	public static boolean isExtractMacAddress(String func) {
	    return EXTRACT_MAC_ADDRESS.equalsIgnoreCase(func);
	}
	
	public static boolean isConvertToArray(String func) {
	    // Also matches "convert_to_array"; null returns false.
	    return CONVERT_TO_ARRAY.equalsIgnoreCase(func);
	}

}
