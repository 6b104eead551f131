/*
 * Holds process-wide mutable static settings: job and connection caps, an API token and a log file
 * path.
 */
package com.tordetro.model.ref;

public class RefConfiguration {
	
    
    public static Long MAX_JOBS = 10L;
    public static Long MAX_CONNECTIONS = 20L;
    
    public static String API_TOKEN = "";
    public static String LOG_FILE_PATH = "";
    
}
