/*
 * Tracks server load for status reporting. Two live counters, for open database connections and
 * running jobs, are kept between zero and limits read from the SAWS configuration when the class
 * loads. Three circular queues keep recent samples of heap use in MB, job counts and connection
 * counts, dropping the oldest sample when full. getStatusData turns those samples into a JSON
 * object with per-sample entries and peak percentages. All state is static, so every caller and
 * every instance share it.
 */
package com.tordetro.util;

import com.tordetro.initializer.EmbeddedJetty;

import java.util.Iterator;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class StatusUtil {
	
	/**
	 * CircularFifoQueue has a fixed capacity and evicts its oldest element on add once full, so
	 * each queue holds only the latest samples.
	 */
	private static CircularFifoQueue<Long> memoryQueue = new CircularFifoQueue<Long>(50);
	private static CircularFifoQueue<Integer> jobsQueue = new CircularFifoQueue<Integer>(50);
	private static CircularFifoQueue<Integer> connectionsQueue = new CircularFifoQueue<Integer>(50);
	
	private static int connectionCount = 0;
	public static int jobCount = 0;
	
	/**
	 * If the configuration lacks poolSize or maxDatabaseConnAllowed, calling toString on the null
	 * value throws during class initialization.
	 */
	private static JSONObject sawsInfo = FileUtil.getSawsConfigurationInfo();
	public static Long maxjob = Long.parseLong(sawsInfo.get("poolSize").toString());
	public static Long maxConnection = Long.parseLong(sawsInfo.get("maxDatabaseConnAllowed").toString());
	
	/**
	 * Adds four sample values to each queue. It prints nothing.
	 */
	public static void main(String[] args) {
		
		memoryQueue.add(123l);
		memoryQueue.add(124l);
		memoryQueue.add(134l);
		memoryQueue.add(125l);
		
		jobsQueue.add(5);
		jobsQueue.add(4);
		jobsQueue.add(8);
		jobsQueue.add(10);
		
		connectionsQueue.add(2);
		connectionsQueue.add(6);
		connectionsQueue.add(7);
		connectionsQueue.add(4);
	}
	
	/**
	 * Replaces all three static queues with empty ones of capacity 15, so any samples recorded
	 * before the bean is created are lost.
	 */
	public StatusUtil(){
		memoryQueue = new CircularFifoQueue<Long>(15);
		jobsQueue = new CircularFifoQueue<Integer>(15);
	    connectionsQueue = new CircularFifoQueue<Integer>(15);
	}
	
	/**
	 * Returns true while either counter is above zero.
	 */
	public static boolean isSawsBusy() {
		if(connectionCount > 0 || jobCount > 0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Records used heap (total minus free) in whole MB. For example, 512 MB total with 200 MB free
	 * records 312.
	 */
	public synchronized static void monitorMemoryUsage(){

		Runtime rt = Runtime.getRuntime();
		long usedMB = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
		memoryQueue.add(usedMB);
	}
	
	public static Long memoryUsed() {
		Runtime rt = Runtime.getRuntime();
		return (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
	}
	
	public static void monitorJobs(Integer numberOfJobs){
		jobsQueue.add(numberOfJobs);
	}
	
	public static void monitorConnections(Integer numberOfConnections){
		connectionsQueue.add(numberOfConnections);
	}
	
	/**
	 * Caps the count at maxConnection. With a limit of 10, a count of 10 stays 10.
	 */
	public synchronized static void incrementConnectionCount() {
		connectionCount = connectionCount < maxConnection ? ++connectionCount : connectionCount;
	}
	
	/**
	 * Never lets the count go below zero, so extra decrements have no effect.
	 */
	public synchronized static void decrementConnectionCount() {
		connectionCount = connectionCount > 0 ? --connectionCount : 0;
	}
	
	public synchronized static void incrementJobCount() {
		jobCount = jobCount < maxjob ? ++jobCount : jobCount;
	}
	
	public synchronized static void decrementJobCount() {
		jobCount = jobCount > 0 ? --jobCount : 0;
	}
	
	public static int getJobsCount() {
		return jobCount >= 0 ? jobCount : 0;
	}
	
	public static int getConnectionCount() {
		return connectionCount >= 0 ? connectionCount : 0;
	}

    /**
     * An exception in any section leaves the keys added before it in place, and the partly filled
     * object is still returned.
     */
    public static JSONObject getStatusData() {
    	
    	JSONObject statusInfo = new JSONObject();
    	
    	try{
    		statusInfo.put("memory", getMemoryInfo());
    		statusInfo.put("jobs", getJobInfo());
    		statusInfo.put("dbConnections", getConnectionInfo());
    		statusInfo.put("serverStartTime", EmbeddedJetty.SERVER_START_TIME);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return statusInfo;
    }
    
	 /**
	  * totalMemory is the heap the JVM has reserved so far, not its maximum. The peak starts from
	  * current usage and rises to the largest sample.
	  */
	 private static JSONObject getMemoryInfo() throws Exception{
		 
		Iterator memIterator = memoryQueue.iterator();
		JSONArray memoryData = new JSONArray();
		JSONObject memory = new JSONObject();
		
		Long totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		Long maxUsedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
		while(memIterator.hasNext()) {
			Long usedMemory = (Long) memIterator.next();

			if(usedMemory > maxUsedMemory) {
				maxUsedMemory = usedMemory;
			}
			
			JSONObject usedMemoryObj = new JSONObject();
			usedMemoryObj.put("limit", totalMemory);
			usedMemoryObj.put("used", usedMemory);
			
			// Zero samples count toward the peak but are left out of the data list.
			if(usedMemory > 0) {
				memoryData.add(usedMemoryObj);
			}
		
		}
		memory.put("memoryLimit", totalMemory);
		Long usedPercent = 0l;
		if(maxUsedMemory > 0) {
			// Uses integer division, capped at 100. For example, a peak of 383 MB against 512 MB
			// gives 38300 / 512 = 74, shown as "74%".
			usedPercent = maxUsedMemory > totalMemory ? 100 :  (maxUsedMemory * 100 / totalMemory);
		}
		memory.put("memoryUsage",usedPercent+"%");
		memory.put("data", memoryData);
		return memory;
	}
	 
	 /**
	  * Builds one entry per connection sample with its limit, count and percentage of
	  * maxConnection.
	  */
	 private static JSONObject getConnectionInfo() throws Exception{
			 
			Iterator conecIterator = connectionsQueue.iterator();
			JSONArray connectionDataList = new JSONArray();
			JSONObject connection = new JSONObject();
			
			Integer maxUsedconnection = 0;
			while(conecIterator.hasNext()) {
				Integer usedconnection = (Integer) conecIterator.next();

				if(usedconnection > maxUsedconnection) {
					maxUsedconnection = usedconnection;
				}
				
				JSONObject usedconnectionObj = new JSONObject();
				usedconnectionObj.put("limit", maxConnection);
				usedconnectionObj.put("used", usedconnection);
				Long usedConnectionPercentage = 0l;
				if(usedconnection > 0) {
					// The Integer is widened to long for the division. For example, 3 connections
					// against a limit of 8 gives 300 / 8 = 37, shown as "37%".
					usedConnectionPercentage = usedconnection > maxConnection ? 100 :  (usedconnection * 100 / maxConnection);
				}
				usedconnectionObj.put("usedPercent",usedConnectionPercentage+"%");
				
				connectionDataList.add(usedconnectionObj);
			
			}
			connection.put("connectionLimit", maxConnection);
			connection.put("data", connectionDataList);
			
			// The list was already placed under "data", so this zero entry appears in the output
			// whenever there are no samples.
			if(connectionDataList.size() <= 0) {
				JSONObject usedconnectionObj = new JSONObject();
				usedconnectionObj.put("limit", maxConnection);
				usedconnectionObj.put("used", 0);
				connectionDataList.add(usedconnectionObj);
			}
			return connection;
	 }
		 
		/**
		 * Works like getConnectionInfo, and adds "numberOfJobs": the highest sampled job count as
		 * a percentage of maxjob.
		 */
		private static JSONObject getJobInfo() throws Exception {
			 
			Iterator jobIterator = jobsQueue.iterator();
			JSONArray jobDataList = new JSONArray();
			JSONObject job = new JSONObject();
			
			Integer maxRuningJob = 0;
			while(jobIterator.hasNext()) {
				Integer runingjobs = (Integer) jobIterator.next();

				if(runingjobs > maxRuningJob) {
					maxRuningJob = runingjobs;
				}
				
				JSONObject usedjobObj = new JSONObject();
				usedjobObj.put("limit", maxjob);
				usedjobObj.put("used", runingjobs);
				Long runingJobsPercent = 0l;
				if(runingjobs > 0) {
					runingJobsPercent = runingjobs > maxjob ? 100 : (runingjobs * 100 / maxjob);
				}
				usedjobObj.put("runingJobs",runingJobsPercent+"%");
				jobDataList.add(usedjobObj);
			
			}
			job.put("jobLimit", maxjob);
			Long usedPercent = 0l;
			// For example, a peak of 5 jobs with maxjob 20 gives 500 / 20 = 25, shown as "25%". A
			// peak above the limit shows "100%".
			if(maxRuningJob > 0) {
				usedPercent = maxRuningJob > maxjob ? 100 :  (maxRuningJob * 100 / maxjob);
			}
			job.put("numberOfJobs",usedPercent+"%");
			job.put("data", jobDataList);
			
			if(jobDataList.size() <= 0) {
				JSONObject usedjobObj = new JSONObject();
				usedjobObj.put("limit", maxjob);
				usedjobObj.put("used", 0);
				jobDataList.add(usedjobObj);
			}
		return job;
	 }
}
