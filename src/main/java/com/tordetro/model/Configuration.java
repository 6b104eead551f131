/*
 * Serializable settings holder with plain getters and setters for job and connection limits, a
 * key, and logging options.
 */
package com.tordetro.model;

import java.io.Serializable;

public class Configuration  implements Serializable{



	/**
	 * Fixed so previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -1876677387159932626L;

	/**
	 * Boxed Integer, so null when never set; callers unboxing it can fail.
	 */
	private Integer maxJobs;

	private Integer maxDatabasConnAllowed;

	private String SawsKey;

	private String logFilePath;

	private String logLevel;

	/**
	 * Kept as a String rather than boolean, so callers must parse it.
	 */
	private String enableLogSync;

	public String getEnableLogSync() {
		return enableLogSync;
	}

	public void setEnableLogSync(String enableLogSync) {
		this.enableLogSync = enableLogSync;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public Integer getMaxJobs() {
		return maxJobs;
	}

	public void setMaxJobs(Integer maxJobs) {
		this.maxJobs = maxJobs;
	}

	/**
	 * Bean property is maxDatabases although the field is maxDatabasConnAllowed.
	 */
	public Integer getMaxDatabases() {
		return maxDatabasConnAllowed;
	}

	public void setMaxDatabases(Integer maxDatabasConnAllowed) {
		this.maxDatabasConnAllowed = maxDatabasConnAllowed;
	}

	public String getSawsKey() {
		return SawsKey;
	}

	public void setSawsKey(String sawsKey) {
		SawsKey = sawsKey;
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

}
