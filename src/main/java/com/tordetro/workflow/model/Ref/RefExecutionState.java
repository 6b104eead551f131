/*
 * Names five execution-state strings and gives a case-insensitive test for each. The constant is
 * always the receiver, so null input returns false rather than throwing.
 */
package com.tordetro.workflow.model.Ref;

public class RefExecutionState {
    public static final String COMPLETED = "COMPLETED";
    public static final String PENDING = "PENDING";
    public static final String NOT_STARTED = "NOT_STARTED" ;
    public static final String ERRORED = "ERRORED";
    public static final String RESUMED = "RESUMED";
    
    public static boolean isCompleted(String executionState) {
        return COMPLETED.equalsIgnoreCase(executionState);
    }

    public static boolean isPending(String executionState) {
        return PENDING.equalsIgnoreCase(executionState);
    }

    public static boolean isNotStarted(String executionState) {
    	return NOT_STARTED.equalsIgnoreCase(executionState);
    }

    public static boolean isErrored(String executionState) {
    	return ERRORED.equalsIgnoreCase(executionState);
    }

    public static boolean isResumed(String executionState) {
    	return RESUMED.equalsIgnoreCase(executionState);
    }
	
	/**
	 * Treats completed, errored and resumed as one group. For example, "resumed" returns true,
	 * while "PENDING", "NOT_STARTED" and null all return false.
	 */
	public static boolean isCompletedOrErroredorResumed(String status) {
		return isCompleted(status) || isErrored(status) || isResumed(status);
	}
}
