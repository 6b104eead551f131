/*
 * Names the task state type; the check ignores case and rejects null.
 */
package com.tordetro.workflow.model.Ref;

public class RefStateType {
	public static final String TASK = "task";
	public static boolean isTask(String stateType) {
	    return TASK.equalsIgnoreCase(stateType);
	}

}
