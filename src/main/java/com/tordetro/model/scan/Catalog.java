/*
 * Runs every catalog query in the scan metadata's query template against one source and collects
 * their JSON results. The constructor pulls the connection settings and the catalog query group
 * out of the metadata. executeCatalogQueries fills each query's placeholders through getQuery and
 * submits one QueryExecutor per key to a fixed pool. The QRY_LOG key is different: it runs at once
 * through LogQueryService, and its result is written to a JSON file and uploaded instead of being
 * returned. Results are read back in submission order and returned together with the pool.
 */
package com.tordetro.model.scan;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.MultipartFileUploader;
import com.tordetro.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each call to executeCatalogQueries replaces catalogResultsJsonArray, so one instance should run
 * one catalog pass at a time.
 */
public class Catalog {

    private static final CustomLogger logger = CustomLogger.getLogger(Catalog.class);

    private DataSourceFactory dataSourceFactory;
    JSONObject scanSourceMetaData;
    JSONObject connectionInfo;
    /**
     * executeCatalogQueries copies this field into a local, then replaces the local with a new
     * pool before submitting anything.
     */
    ExecutorService executorService;
    JSONObject catalogQueries;
    JSONObject profileQueries;
    JSONObject queriesTemplate;
	JSONObject columnsMetaData;
	JSONObject constraintsMetaData;
	JSONObject tablesMetaData;
	JSONArray catalogResultsJsonArray;
	
	 LogFormat logFormat;
	

	/**
	 * The metadata must hold connection_config and a queries_template with a catalog object, or a
	 * NullPointerException is thrown here.
	 */
	public Catalog(JSONObject  scanSourceMetaData, DataSourceFactory dataSourceFactory, LogFormat logFormat) {

    	this.scanSourceMetaData = scanSourceMetaData;
    	this.dataSourceFactory = new DataSourceFactory();
    	connectionInfo = (JSONObject) this.scanSourceMetaData.get("connection_config");
    	queriesTemplate = (JSONObject)  this.scanSourceMetaData.get("queries_template");
    	catalogQueries = (JSONObject) queriesTemplate.get("catalog");
    	profileQueries = (JSONObject) queriesTemplate.get("profile");
    	
    	this.logFormat = logFormat;

	}

	/**
	 * Returns a two-element array: the JSONArray of non-empty results, then the pool. On failure
	 * it returns what was gathered so far; if the failure comes before the pool exists, the second
	 * element is the field's value.
	 */
	public Object[] executeCatalogQueries() {
		long startTime = System.currentTimeMillis();
		String dvttdRecords = null;
		catalogResultsJsonArray = new JSONArray();
		ExecutorService executorService = this.executorService;

		try {

			JsonUtil jsonUtil = new JsonUtil();

			// A non-numeric property value throws here, is caught below, and yields an empty
			// result array.
			Integer poolSize = Integer.parseInt(
					FileUtil.getPropertyWithDefault("max.database.connection.allowed", "10"));
			executorService = Executors.newFixedThreadPool(poolSize);
			
			List<Future<JSONObject>> catalogResults = new ArrayList<>();

			// The keys come from a HashMap-backed JSONObject, so tasks are submitted in hash
			// order, not template order.
			Set<String> keys = catalogQueries.keySet();
			for(String key : keys) {
				// Runs on the calling thread and blocks until done. Any failure in this block is
				// logged and skipped, so the other catalog queries still run.
				if(key.equalsIgnoreCase("QRY_LOG")) {
					try {
						
				
					String querySQL = (String) catalogQueries.get("QRY_LOG");
					LogQueryService queryLog = new LogQueryService(this.scanSourceMetaData, this.dataSourceFactory, querySQL, logFormat);
					JSONObject queryLogResultsJson =  queryLog.executeQuery();
					// upload json to s3 with pre-signed url
					
					String executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
					JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMetaData.get("s3_pre_signed_post_url");
					// The source_id must be a Long, which is how json-simple parses integers. Any
					// other type throws and is caught by the handler below.
					int sourceId = ((Long) ( (JSONObject) scanSourceMetaData.get("connection_config")).get("source_id")).intValue();
					// For example, execution_id 42 and source_id 7 give
					// ./scan_output/42/7_queries.json.
					String baseFilePath = "./scan_output/" + executionId+"/";
					String jsonFilePath =  baseFilePath +sourceId+"_queries.json";
					
					
					
					FileUtil.writeJsonToFile(jsonFilePath, queryLogResultsJson);

					MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
					
					
					// Skips the pooled submission below, so QRY_LOG never adds an entry to the
					// returned array.
					continue;
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error = ",e);
					continue;
				}
					
				}
				// Each task gets its own copy of the connection map, so setting runQuery and
				// queryType here cannot change the map another task is reading.
				JSONObject newConnection = new JSONObject();
				newConnection.putAll(connectionInfo);
				newConnection.put("runQuery", getQuery(catalogQueries.get(key).toString()));
				newConnection.put("queryType",key);
				newConnection.put("source_type",String.valueOf(scanSourceMetaData.get("source_type")));
		        newConnection.put("is_cdata_src",String.valueOf(scanSourceMetaData.get("is_cdata_src")));
				String finalQuery = getQuery(catalogQueries.get(key).toString());
				
				// is_cdata_src is compared as text, so both Boolean true and the string "true"
				// match. The extra task reuses the same query and is submitted before the main
				// CONS_META task.
				if("CONS_META".equalsIgnoreCase(key) && "true".equalsIgnoreCase(String.valueOf(scanSourceMetaData.get("is_cdata_src")))) {
					JSONObject foreignKeyConstraint = new JSONObject();
					foreignKeyConstraint.putAll(newConnection);
					
					foreignKeyConstraint.put("queryType", "CONS_META_FOREIGN");					
					
					Callable<JSONObject> foreignkeyExecutor = new  QueryExecutor(this.dataSourceFactory, foreignKeyConstraint, true, logFormat);
					
					Future<JSONObject> future = executorService.submit(foreignkeyExecutor);
					catalogResults.add(future);
				}

				Callable<JSONObject> queryExecutor = new  QueryExecutor(this.dataSourceFactory, newConnection, true, logFormat);
				
				Future<JSONObject> future = executorService.submit(queryExecutor);
				catalogResults.add(future);
			}


			// get() blocks until each task ends. A task that threw surfaces here as an exception,
			// which drops this result and every later one.
			for (Future<JSONObject> catalogResult : catalogResults) {
					if(catalogResult.get() != null && !catalogResult.get().isEmpty()) {
						catalogResultsJsonArray.add(catalogResult.get());	
					}					
			}
			return new Object[] {catalogResultsJsonArray,executorService};
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error ",e);

			long endTime = System.currentTimeMillis();
			float executionTime = ((endTime - startTime) / 1000);
			logger.debug("Execution  Time (sec) ****** " + executionTime);
			logger.debug("***************** Catalog Execution Completed ********************");

		}
		// the pool goes to the caller, which stops the job's pools, on failure too
		return new Object[] {catalogResultsJsonArray,executorService};
	}


	/**
	 * Fills the template placeholders from connectionInfo. For example, is_schemas_specified true
	 * and schema_names 'a','b' turn "IN ($SCHEMA_NAMES$) OR $IS_ALL_SCHEMAS_INCLUDED$=0" into "IN
	 * ('a','b') OR 1=0".
	 */
	private String getQuery(String templateQuery) {

		int IS_ALL_SCHEMAS_INCLUDED = 0;

		try {

			// If the value is missing or is not a Boolean (the cast throws, and the error is
			// logged), the flag stays 0.
			if (connectionInfo.get("is_schemas_specified") != null) {
				boolean isSchemasSpecified = (Boolean) connectionInfo.get("is_schemas_specified");
				IS_ALL_SCHEMAS_INCLUDED = isSchemasSpecified ? 1 : 0;
			}


		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error Trace : ",e);
		}

		
		// Only CRLF pairs are removed; a lone \n stays in the query.
		String query = Util.isNotNullOrEmpty(templateQuery) ? templateQuery.replaceAll("\r\n", "") : "";
				
		// For a non-empty template, schema_names must be present, or a NullPointerException goes
		// to the caller.
		query = Util.isNotNullOrEmpty(query) ? query.replace("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString()) : "";	
		query = Util.isNotNullOrEmpty(query) ? query.replace("$IS_ALL_SCHEMAS_INCLUDED$", String.valueOf(IS_ALL_SCHEMAS_INCLUDED)) : "";
		// db_name is read only when the placeholder appears, so sources without it may omit that
		// setting.
		if(Util.isNotNullOrEmpty(query) &&  query.contains("$DATABASE_NAME$")) {
			query = query.replace("$DATABASE_NAME$", connectionInfo.get("db_name").toString());
		}
		
		
		return query;
	}






}
