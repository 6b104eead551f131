/*
 * Status codes for an update: completed, in progress or pending.
 */
package com.tordetro.model.ref;

public class SAWSUpdateStatus {

	public static final String UPDATE_COMPLETED = "UPDC";
	public static final String UPDATE_IN_PROGRESS = "UPDI";
    public static final String UPDATE_PENDING = "UPDP";
}
