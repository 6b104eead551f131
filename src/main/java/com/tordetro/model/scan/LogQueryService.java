/*
 * Runs a single query-log SQL statement against the source and returns its JSON result. It returns
 * an empty JSONObject when the SQL is blank, the result is empty, or the run fails. executeQuery
 * fills the template through getQuery and builds a per-call connection map tagged QRY_LOG. It then
 * submits one QueryExecutor to a fresh pool and blocks on its future. getQuery also overwrites the
 * querySQL field with the filled text.
 */
package com.tordetro.model.scan;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONObject;

/**
 * querySQL starts as the raw template and is replaced by its filled form on the first executeQuery
 * call.
 */
public class LogQueryService {

    private static final CustomLogger logger = CustomLogger.getLogger(LogQueryService.class);

    private DataSourceFactory dataSourceFactory;
    JSONObject scanSourceMetaData;
    JSONObject connectionInfo;
    ExecutorService executorService;
    JSONObject catalogQueries;
    String querySQL;
    JSONObject queriesTemplate;
	JSONObject queryLogResultsJson;
	
	LogFormat logFormat;
	

	/**
	 * The metadata must contain connection_config; getQuery reads schema_names, db_name and
	 * is_schemas_specified from it.
	 */
	public LogQueryService(JSONObject  scanSourceMetaData, DataSourceFactory dataSourceFactory, String querySQL, LogFormat logFormat) {

    	this.scanSourceMetaData = scanSourceMetaData;
    	this.dataSourceFactory = new DataSourceFactory();
    	connectionInfo = (JSONObject) this.scanSourceMetaData.get("connection_config");
    	queriesTemplate = (JSONObject)  this.scanSourceMetaData.get("queries_template");
    	this.querySQL = querySQL;
    	this.logFormat = logFormat;

	}

	public JSONObject executeQuery() {
		long startTime = System.currentTimeMillis();
		// Reset on each call, so the method never returns null.
		queryLogResultsJson = new JSONObject();
		List<Future<JSONObject>> catalogResults = new ArrayList<>();
		try {
			// A blank query returns before any pool is created.
			if (Util.isNullOrEmpty(this.querySQL)) {
				logger.debug(logFormat.getFormattedLog(), "Log query is Null or Empty");
            	return  queryLogResultsJson;
			}

			JsonUtil jsonUtil = new JsonUtil();

			Integer poolSize = Integer.parseInt(
					FileUtil.getPropertyWithDefault("max.database.connection.allowed", "10"));
			ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
			
			
			
				
				// This call also stores the filled query back into querySQL.
				String query = getQuery(this.querySQL);

				String key ="QRY_LOG";
				
				String isCdataSrc = String.valueOf(scanSourceMetaData.get("is_cdata_src"));
				String sourceType = String.valueOf(scanSourceMetaData.get("source_type"));

				
				JSONObject newConnection = new JSONObject();
				newConnection.putAll(connectionInfo);
				newConnection.put("runQuery", query);
				newConnection.put("queryType", key);
				newConnection.put("source_type", sourceType);
				newConnection.put("is_cdata_src", isCdataSrc);

				Callable<JSONObject> queryExecutor = new  QueryExecutor(this.dataSourceFactory, newConnection, false, logFormat);
				Future<JSONObject> queryLogResultFuture = executorService.submit(queryExecutor);
				// the one query runs on; the pool's thread ends with it
				executorService.shutdown();
				// An empty or null result leaves the empty object from the start of the call.
				if(queryLogResultFuture.get() != null && !queryLogResultFuture.get().isEmpty()) {
					queryLogResultsJson = queryLogResultFuture.get();	
			}
				

			return  queryLogResultsJson;
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error ",e);


		} finally {
			long endTime = System.currentTimeMillis();
			float executionTime = ((endTime - startTime) / 1000);


		}
		return  queryLogResultsJson;
	}


	/**
	 * Fills the same placeholders as the catalog version and also writes the result to querySQL.
	 * For example, is_schemas_specified false turns "$IS_ALL_SCHEMAS_INCLUDED$" into "0".
	 */
	public String getQuery(String templateQuery) {

		int IS_ALL_SCHEMAS_INCLUDED = 0;

		try {
			if (connectionInfo.get("is_schemas_specified") != null) {
				boolean isSchemasSpecified = (Boolean) connectionInfo.get("is_schemas_specified");
				IS_ALL_SCHEMAS_INCLUDED = isSchemasSpecified ? 1 : 0;
			}


		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error Trace : ",e);
		}

		String query = Util.isNotNullOrEmpty(templateQuery) ? templateQuery.replaceAll("\r\n", "") : "";
		// For a non-empty query, schema_names must exist in connection_config, or a
		// NullPointerException reaches executeQuery's handler.
		querySQL = Util.isNotNullOrEmpty(query) ? query.replace("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString()) : "";
		querySQL = Util.isNotNullOrEmpty(querySQL) ? querySQL.replace("$IS_ALL_SCHEMAS_INCLUDED$", String.valueOf(IS_ALL_SCHEMAS_INCLUDED)) : "";
		// db_name is read only when the placeholder is present.
		if(Util.isNotNullOrEmpty(querySQL) &&  querySQL.contains("$DATABASE_NAME$")) {
			querySQL = querySQL.replace("$DATABASE_NAME$", connectionInfo.get("db_name").toString());
		}

		return querySQL;
	}



}
