/*
 * Names the two execution outcomes and tests a status string against each one, ignoring case.
 */
package com.tordetro.workflow.model.Ref;

public class RefExecutionStatus {
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    
    public static boolean isSuccess(String executionStatus) {
        return SUCCESS.equalsIgnoreCase(executionStatus);
    }

    public static boolean isFailure(String executionStatus) {
        // A null or unknown status fails both checks.
        return FAILURE.equalsIgnoreCase(executionStatus);
    }
}
