/*
 * Holds the six accepted action-type names and a case-insensitive test for each one. isValidType
 * ORs all six tests, so any casing of a listed name passes, and any other text or null fails.
 */
package com.tordetro.workflow.model.Ref;

public class RefActionType {
	public static final String REST = "REST";
	public static final String WEBHOOK = "WEBHOOK";
	public static final String JDBC = "JDBC";
	public static final String DATA_PROCESSOR = "DATA_PROCESSOR";
	public static final String LAMBDA_CODE_EXECUTION = "LAMBDA_CODE_EXECUTION";
	public static final String CUSTOM_FUNCTION = "CUSTOM_FUNCTION";
	
	public static boolean isRest(String actionType) {
	    // The constant is the receiver of equalsIgnoreCase, so a null actionType returns false
	    // instead of throwing; every test below follows this pattern.
	    return REST.equalsIgnoreCase(actionType);
	}
	public static boolean isJdbc(String actionType) {
	    return JDBC.equalsIgnoreCase(actionType);
	}
	public static boolean isWebhook(String actionType) {
	    return WEBHOOK.equalsIgnoreCase(actionType);
	}
	public static boolean isDataProcessor(String actionType) {
	    return DATA_PROCESSOR.equalsIgnoreCase(actionType);
	}
	
	public static boolean isLambdaCodeExecution(String actionType) {
	    return LAMBDA_CODE_EXECUTION.equalsIgnoreCase(actionType);
	}
	public static boolean isCustomFunction(String actionType) {
	    return CUSTOM_FUNCTION.equalsIgnoreCase(actionType);
	}
	public static boolean isValidType(String actionType) {
		return isRest(actionType) || isJdbc(actionType) || isWebhook(actionType) || isDataProcessor(actionType) || isLambdaCodeExecution(actionType) || isCustomFunction(actionType);
	}
	public static void main(String[] args) {
		// "DATA_PROCESSOR1" matches none of the six names because of its trailing character, so
		// this prints false.
		System.out.println(isValidType("DATA_PROCESSOR1"));
	}
}
