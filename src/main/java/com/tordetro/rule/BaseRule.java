/*
 * Runs a rule node's SQL queries on a supplied executor and records each query's status, row count
 * and output on its SqlQuery. Large outputs go to files, encrypted on-prem or compressed and
 * uploaded to S3 in cloud mode. The node's JSON is then uploaded and a websocket message points at
 * it. executeQueries fixes the order: submit all, wait for all, process, dump the node JSON, send.
 * The steps share futureResults, submittedQueries and queryResultsJsonArray.
 * sendMessageToWebsocket reads the path that dumpWebsocketMessageToS3 sets, so the dump must run
 * first.
 */
package com.tordetro.rule;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.MultipartFileUploader;
import com.tordetro.websocket.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BaseRule 
{
    private static final CustomLogger logger = CustomLogger.getLogger(BaseRule.class);
    
    protected ExecutorService executorService;
    protected DataSourceFactory dataSourceFactory;
    protected Node node;
    protected List<Source> sources;
    protected LogFormat logFormat;
    protected String baseFilePath;
    protected JSONObject s3PreSignedURLInfo;
    protected String executionId;
    Connector connector;
    /**
     * One entry per query in node order, and an entry is null when that query's submission failed.
     */
    protected List<Future<JSONObject>> futureResults;
    // The rule query that each submitted task runs
    private Map<Future<JSONObject>, SqlQuery> submittedQueries = new HashMap<>();
    /**
     * Holds only non-empty task results, in future order.
     */
    protected JSONArray queryResultsJsonArray;
    /**
     * Stays null until dumpWebsocketMessageToS3 runs.
     */
    protected String websocketMessageS3FilePath;
    
    public BaseRule(ExecutorService executorService, Node node, List<Source> sources, Connector connector, String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat) 
    {
        this.executorService = executorService;
        this.dataSourceFactory = new DataSourceFactory();
        this.node = node;
        this.executionId = executionId;
        // Every output file for one execution goes under one folder. For example, executionId
        // "e42" gives "./dq_analysis/e42/".
        this.baseFilePath = "./dq_analysis/" + this.executionId + "/";
        this.sources = sources;
        this.s3PreSignedURLInfo = s3PreSignedURLInfo;
        this.connector = connector;
        this.logFormat = logFormat;
        this.futureResults = new ArrayList<>();
        this.queryResultsJsonArray = new JSONArray();
        this.websocketMessageS3FilePath = null;
    }
    
    /**
     * An exception in any step is only logged, and the later steps, including the websocket
     * message, are skipped.
     */
    public void executeQueries() 
    {
        try
        {
        	for(SqlQuery ruleQuery : node.getSqlQueries()) 
    		{
        		logger.info(logFormat.getFormattedLog(), "Executing query id : ", ruleQuery.getQryId());
    			Future<JSONObject> queryResultFuture = submitQueryToExecute(ruleQuery);
    			this.futureResults.add(queryResultFuture);
    		}

        	// Blocks until every task ends, and processQueryResults reads the array it fills, so
        	// this call must come first.
        	getQueryResults();

        	processQueryResults();
        	
        	// Runs after processing, so the node JSON is built once every SqlQuery has been
        	// updated. It also sets the file path that the next call sends.
        	dumpWebsocketMessageToS3(this.node.toJSON(), this.node.getRuleId() + "_output_metadata.json");
        	
        	sendMessageToWebsocket();
        } 
        catch (Exception e) 
		{
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error ", e);
		}
    }
    
    /**
     * Returns null, not a future, when the source lookup, the connection config or the submission
     * throws. In that case the query is marked "-1" here.
     */
    public Future<JSONObject> submitQueryToExecute(SqlQuery ruleQuery) 
    {
    	Future<JSONObject> queryResultsFuture = null;
    	try
        {
    		Source source = Source.findSourceById(ruleQuery.getSrcId(), sources);
    		QueryExecutor queryExecutor = new QueryExecutor(this.dataSourceFactory, source.getConnConfigForQueryExecutor(ruleQuery.getQryId(), ruleQuery.getQryType(), ruleQuery.getSqlText()), false, this.logFormat);
        	queryResultsFuture = this.executorService.submit(queryExecutor);
        	// getQueryResults uses this map to find which query a failed future belongs to.
        	submittedQueries.put(queryResultsFuture, ruleQuery);
        } 
        catch (Exception e) 
		{
			e.printStackTrace();
			// the query that could not run reports why
			ruleQuery.setQryExecStatus("-1");
			ruleQuery.setQryErrorMsg(String.valueOf(e));
		}
    	return queryResultsFuture;
    }
    
    protected void getQueryResults() 
    {
    	if(this.futureResults!=null && this.futureResults.size()>0) 
        {
            // A null entry throws inside the try, and the null guard on the lookup makes it a
            // skip.
            for(Future<JSONObject> queryResults : this.futureResults) 
            {
                try {
                    // Calling get() again returns the finished value without rerunning the task.
                    // Empty results are dropped here, so those queries get no status from
                    // processQueryResults.
                    if(queryResults.get()!=null && !queryResults.get().isEmpty()) 
                        this.queryResultsJsonArray.add(queryResults.get());
                } catch (Exception e) {
                    e.printStackTrace();
                    // the query whose task failed reports why
                    SqlQuery failedQuery = queryResults != null ? submittedQueries.get(queryResults) : null;
                    if (failedQuery != null) {
                        failedQuery.setQryExecStatus("-1");
                        failedQuery.setQryErrorMsg(String.valueOf(e));
                    }
                }
            }
        }
    }
    
    /**
     * Each result is matched back to its SqlQuery through its "queryId".
     */
    protected void processQueryResults()
    {
    	for(Object queryResultObj : queryResultsJsonArray) 
        {
            JSONObject queryResult = (JSONObject)queryResultObj;
            SqlQuery ruleQuery = SqlQuery.getSqlQueryByQueryId(String.valueOf(queryResult.get("queryId")), node.getSqlQueries());
    		// An AIS query that already holds output is treated as a success carrying that output,
    		// so the task's own result is replaced.
    		if("AIS".equals(ruleQuery.getQryType()) && ruleQuery.getQryOutput() != null)
    		{
    			queryResult = getResultsAsItIs(ruleQuery.getQryOutput());
    		}
            logger.info(logFormat.getFormattedLog(), "Processing query results for query id : ", ruleQuery.getQryId());
    		queryOutputHandler(queryResult, ruleQuery);
    		logger.info(logFormat.getFormattedLog(), "Execution completed for Query Id : ", ruleQuery.getQryId());
        }
    }

	/**
	 * Example: output [{"a":1}] becomes {"runJson":{"results":[{"a":1}]},"runStatus":"0"}.
	 */
	private JSONObject getResultsAsItIs(JSONArray jsonObjectArray)
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("results", jsonObjectArray);
		JSONObject queryResult = new JSONObject();
		queryResult.put("runJson", jsonObject);
		queryResult.put("runStatus", "0");
		return queryResult;
	}
    
    public SqlQuery queryOutputHandler(JSONObject queryResult, SqlQuery ruleQuery) 
    {
    	// Only "-1" counts as failure. Any other status, such as "2" with 5 rows, is stored as "0"
    	// with a count of 5.
    	String runStatus = QueryExecutor.getRunStatus(queryResult);
        ruleQuery.setQryExecStatus(runStatus);
        if(runStatus.equalsIgnoreCase("-1")) 
        {
            handleErrorCase(ruleQuery, queryResult);
            return ruleQuery;
        }

		JSONArray results = QueryExecutor.getRunJson(queryResult);

        // Column order is set only when there is at least one row.
        if(results.size()>0)
            ruleQuery.setColumnseq(QueryExecutor.getKeyOrders(queryResult));
        ruleQuery.setQryResultCnt(results.size());
        ruleQuery.setQryExecStatus("0");
        
        postBackResultsHandler(results, ruleQuery);
        
        return ruleQuery;
    }
    
    /**
     * Post-back queries keep their full results inline. The others get a record limit and a file,
     * and their output becomes a file-path array.
     */
    public void postBackResultsHandler(JSONArray results, SqlQuery ruleQuery) 
    {
    	if(ruleQuery.isPostBackJson()) 
    	{
            logger.info(logFormat.getFormattedLog(), "Posting back json results in the Node metadata for Query Id : ", ruleQuery.getQryId());
    		ruleQuery.setQryOutput(results);
    	} 
    	else 
    	{
            logger.info(logFormat.getFormattedLog(), "Writing json results in files for Query Id : ", ruleQuery.getQryId());
    		String isCloudSAWS = FileUtil.getPropertyWithDefault("is.cloud.saws", "false");
    		
    		results = applyLimitOnResults(results, ruleQuery);
    		
    		String filePath = fileUploadHandler(isCloudSAWS, getOutputFileName(ruleQuery), results);
    		JSONArray filePathJson = generateFilePathObject(filePath);
            ruleQuery.setQryOutput(filePathJson);
    	}
    }
    
    /**
     * Example: a limit of 100 with 250 rows keeps rows 0 to 99, while a limit of 300 returns the
     * same array. A limit of zero or less on a non-empty array gives an empty array.
     */
    private JSONArray applyLimitOnResults(JSONArray results, SqlQuery ruleQuery)
    {
    	JSONArray limitedRecords = new JSONArray();
    	if(ruleQuery.getRecordLimit() < results.size())
		{
    		for(int index=0; index<ruleQuery.getRecordLimit(); index++)
    		{
    			limitedRecords.add(results.get(index));
    		}
			return limitedRecords;
		}
		else
			limitedRecords = results;
    	return limitedRecords;
    }
    
    /**
     * Example: rule "R1" and query "Q7" give "R1_Q7_output.json".
     */
    public String getOutputFileName(SqlQuery ruleQuery)
    {
    	return this.node.getRuleId() + "_" + ruleQuery.getQryId() + "_output.json";
    }
    
    /**
     * Only "false", in any case, means on-prem. On-prem returns the local path to the encrypted
     * file. Any other value compresses the file, uploads it and returns the S3 key derived from
     * the presigned info and the compressed file's name.
     */
    public String fileUploadHandler(String isCloudSAWS, String fileName, JSONArray results)  
	{ 
		String queryOutputFilePath = this.baseFilePath + fileName;
		FileUtil.writeToFileIfNotExists(queryOutputFilePath, encryptText(results.toJSONString()));
		
		String filePathToReturn = queryOutputFilePath;
		if("false".equalsIgnoreCase(isCloudSAWS)) 
			logger.info(logFormat.getFormattedLog(), "On-Prem SAWS : Storing query output files in local file system");
		else 
		{
			logger.info(logFormat.getFormattedLog(), "Cloud SAWS : Uploading query output files to S3");
			
			String compressedQueryOutputFilePath = JsonUtil.compressJsonFile(queryOutputFilePath);
			
			MultipartFileUploader.uploadFileToS3(compressedQueryOutputFilePath, this.s3PreSignedURLInfo, this.logFormat);

			filePathToReturn = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(this.s3PreSignedURLInfo, extractFileNameFromPath(compressedQueryOutputFilePath));
		}
		return filePathToReturn;
	}
    
    /**
     * The node JSON is written unencrypted and uploaded to S3 whatever is.cloud.saws says.
     */
    public void dumpWebsocketMessageToS3(JSONObject websocketMessage, String fileName)
    {
    	String filePath = this.baseFilePath + fileName;
    	
    	FileUtil.writeToFileIfNotExists(filePath, websocketMessage.toJSONString());

    	MultipartFileUploader.uploadFileToS3(filePath, this.s3PreSignedURLInfo, this.logFormat);
		
    	this.websocketMessageS3FilePath = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(this.s3PreSignedURLInfo, fileName);
    }
    
    /**
     * Returns the first result whose queryType matches without regard to case, or an empty
     * JSONObject, never null, when none matches. It searches only the non-empty results kept in
     * queryResultsJsonArray.
     */
    public JSONObject findQueryResultsByQueryType(String queryType) 
	{
    	JSONObject requiredQueryResults = new JSONObject();
		for(Object queryResultsObj : this.queryResultsJsonArray) 
		{
			JSONObject queryResultsJson = (JSONObject)queryResultsObj;
			if(String.valueOf(queryResultsJson.get("queryType")).equalsIgnoreCase(queryType))
			{
				requiredQueryResults = queryResultsJson;
				break;
			}
		}
		return requiredQueryResults;
	}
    
    /**
     * Same as the single-argument form, but it also needs "queryId" to equal colId, without regard
     * to case.
     */
    public JSONObject findQueryResultsByQueryType(String queryType, String colId) 
	{
    	JSONObject requiredQueryResults = new JSONObject();
		for(Object queryResultsObj : this.queryResultsJsonArray) 
		{
			JSONObject queryResultsJson = (JSONObject)queryResultsObj;
			if(String.valueOf(queryResultsJson.get("queryType")).equalsIgnoreCase(queryType)
					&& String.valueOf(queryResultsJson.get("queryId")).equalsIgnoreCase(colId))
			{
				requiredQueryResults = queryResultsJson;
				break;
			}
		}
		return requiredQueryResults;
	}
    
    public static void handleErrorCase(SqlQuery ruleQuery, JSONObject queryResults) 
    {
        ruleQuery.setQryErrorMsg(QueryExecutor.getRunError(queryResults));
    }
    
	/**
	 * Example: "a/b/c.json" gives "c.json". Trailing empty parts are dropped by split, so "a/b/"
	 * gives "b".
	 */
	public static <T> String extractFileNameFromPath(T filePath)
    {
    	String[] parts = filePath.toString().split("/");
    	return parts[parts.length-1];
    }
	
	/**
	 * Wraps the path as [{"file_path": path}], so file outputs and inline outputs are both
	 * JSONArrays on the query.
	 */
	public JSONArray generateFilePathObject(String filePath) 
	{
		JSONObject filePathJson = new JSONObject();
		filePathJson.put("file_path", filePath);
		JSONArray filePathJsonArray = new JSONArray();
		filePathJsonArray.add(filePathJson);
		return filePathJsonArray;
	}
	
    /**
     * file_path is null unless dumpWebsocketMessageToS3 ran first.
     */
    public void sendMessageToWebsocket() 
    {
    	JSONObject message = new JSONObject();
    	message.put("file_path", this.websocketMessageS3FilePath);
    	message.put("job_id", this.node.getJobId());
    	message.put("is_job_online", this.node.getIsJobOnline());
        message.put("ui_websocket_id", this.node.getUiWebsocketId());
        message.put("connector_details", this.connector.toJSON());
		JSONObject websocketMessage = new JSONObject();
		websocketMessage.put("context", "jobQuery");
		websocketMessage.put("source", "tordetroConnector");
		websocketMessage.put("type", "URL");
		websocketMessage.put("message", message);
        logger.info(logFormat.getFormattedLog(), "Sending websocket message ", websocketMessage.toJSONString());
		ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }
    
    /**
     * Encrypts only on-prem. In cloud mode the text is left plain and compressed later by
     * fileUploadHandler.
     */
    public String encryptText(String text) 
    {
    	String encryptedText = text;
    	String isCloudSAWS = FileUtil.getPropertyWithDefault("is.cloud.saws", "false");
		if("false".equalsIgnoreCase(isCloudSAWS)) 
			encryptedText = CryptographicUtil.encrypt(encryptedText);
		return encryptedText;
    }
    
    /**
     * Example: "my.table name[1]" becomes "my_table_name1".
     */
    public String getModifiedFileName(String name)
	{
		return name.replace(".", "_").replace(" ", "_").replaceAll("[\\[\\]\"`]", "");
	}
    
    /**
     * Example: "[My`Col]" becomes "mycol", since brackets, double quotes and backticks are removed
     * after lowercasing.
     */
    public String getModifiedKey(String key)
	{
		return key.toLowerCase().replaceAll("[\\[\\]\"`]", "");
	}
}
