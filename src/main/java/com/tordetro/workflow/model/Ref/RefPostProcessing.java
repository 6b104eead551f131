/*
 * Names one post-processing step and tests a string against it; case is ignored, so
 * "CONVERT_TO_ARRAY" matches.
 */
package com.tordetro.workflow.model.Ref;

public class RefPostProcessing {
	public static final String CONVERT_TO_ARRAY = "convert_to_array";
	
	public static boolean isConvertToArray(String postProcessing) {
	    return CONVERT_TO_ARRAY.equalsIgnoreCase(postProcessing);
	}

}
