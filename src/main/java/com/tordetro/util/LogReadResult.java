/*
 * Carries a chunk of log text with the offset reached after reading it; getBytesSent adds that
 * offset to a running total, and a negative offset resets the total to 0.
 */
package com.tordetro.util;

import com.tordetro.logger.CustomLogger;

public class LogReadResult {
private final static CustomLogger logger = CustomLogger.getLogger(LogReadResult.class); 
	
	private String content;
	private int modifiedOffset;
	  public LogReadResult(String content, int modifiedOffset) {
	    this.content = content;
	    this.modifiedOffset = modifiedOffset;
	  }

	  public String getContent() {
	    return content;
	  }

	  public int getModifiedOffset() {
	    return modifiedOffset;
	  }
	  
	  //If current offset is greater than actual Log file size then cumulative bytes will set to 0.
	  public int getBytesSent(int oldBytesSent) {
		  
		if(this.getModifiedOffset() < 0) {
			logger.info("Setting 'Bytes Sent' to 0 as current offset is greater than the actual log file length.");
		    return 0;
		}
		
	    // e.g. 1000 sent before with offset 200 gives 1200.
	    return oldBytesSent + this.getModifiedOffset();
	  }
}
