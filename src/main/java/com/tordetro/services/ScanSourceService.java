/*
 * Runs one scan job from start to end. It fetches the job's metadata over HTTPS, runs the catalog
 * queries through Catalog, can narrow table rows to configured schemas, and groups table, column
 * and constraint rows into one JSON map per table. Then, according to scan_options_included, it
 * uploads per-table JSON files, profiles tables through ProfileTable tasks, or starts a lineage
 * workflow. Files are written under ./scan_output/<execution_id>/ and uploaded with the pre-signed
 * S3 post info from the metadata. Executors are registered with ExecutorServiceHandler under the
 * job id, and the step function gets its task token back at the end.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksNativeSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.model.scan.Catalog;
import com.tordetro.model.scan.ProfileTable;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.MultipartFileUploader;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.AuthInfo;
import com.tordetro.workflow.model.S3PreSignedURLInfo;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.WorkflowExecutionService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class ScanSourceService {

	private static final CustomLogger logger = CustomLogger.getLogger(ScanSourceService.class);

	@Autowired
	private DataSourceFactory dataSourceFactory;

	@Autowired
	private DataSourceConnectionService connectionService;

	@Autowired
	private WorkflowExecutionService workflowExecutionService;

	/**
	 * GET endpoint that getScanJobs uses to list pending jobs.
	 */
	@Value("${get.job.ids.api}")
	private String FETCH_JOB_URL;

	/**
	 * Endpoint that returnControlToStepFunction posts the task token and payload to.
	 */
	@Value("${return.control.to.sfn.api}")
	private String RETURN_CONTROL_TO_SFN_URL;
	

	@Value("${https.cert.type}")
	private String certType;

	@Value("${base.url}")
	private String baseURL;

	/**
	 * Endpoint that getScanJobMetadata posts the job id to, to get the full scan metadata.
	 */
	@Value("${start.scan.job.api}")
	private String RUN_JOB_API;
	

	@Value("${post.data.api}")
	private String RULE_EXEC_DETAILS_API;

	@Value("${https.cert.type}")
	private String CERT_TYPE;

	/**
	 * Polled by executeCrawler until the Glue crawler reports the Ready state.
	 */
	@Value("${post.crawler_status.api}")
	private String crawlerStatusURL;
	



	/**
	 * Not used here directly; handed to every ProfileTable task.
	 */
	@Value("${post.update_serialization_lib_for_s3.api}")
	private String updateSerializationLibURL;

	/**
	 * Read by getScanJobs to choose between the CA-signed and self-signed request helpers.
	 */
	@Value("${https.cert.type}")
	private String httpsCertType;

	/**
	 * Static so that isCloudSaws can be called without an instance; it stays null until the setter
	 * runs, and isCloudSaws then returns false.
	 */
	private static String IS_CLOUD_SAWS;

	// Spring injects no static field: the setting comes through this setter
	@Value("${is.cloud.saws}")
	public void setIsCloudSaws(String isCloudSaws) {
		IS_CLOUD_SAWS = isCloudSaws;
	}

	@Async
	public void executeScanJob(String jobId, String API_KEY, ExecutorService executorService) {

		LogFormat logFormat = new LogFormat();
		logger.debug("Executing Job : " + jobId);

		long startTime = System.currentTimeMillis();

		String dvttdRecords = null;

		// The increment sits before the try so that the decrement in finally matches it on every
		// path.
		StatusUtil.incrementJobCount();
		try {
			JsonUtil jsonUtil = new JsonUtil();
			// An empty string comes back when the request fails or the response mentions both
			// error and Forbidden, and that leads to the else branch below.
			String scanJobMetaData = getScanJobMetadata(jobId, API_KEY);

			if (Util.isNotNullOrEmpty(scanJobMetaData)) {
				JSONObject scanSourceMetaData = jsonUtil
						.parseStringToJsonObject(scanJobMetaData);
				// String.valueOf turns a missing key into the text "null" and does not throw.
				String sourceId = String.valueOf(scanSourceMetaData.get("source_id"));
				String esSourceName = String.valueOf(scanSourceMetaData.get("sourceName"));
				String executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
				String isCDataSrc = String.valueOf(scanSourceMetaData.get("is_cdata_src"));
				String scanType = String.valueOf(scanSourceMetaData.get("scan_type"));
				JSONArray tableFilters = (JSONArray) scanSourceMetaData.get("table_names_filter");
				JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMetaData.get("s3_pre_signed_post_url");
				// Replaces a missing filter array with an empty one, so later code never receives
				// null.
				tableFilters = (tableFilters == null) ? new JSONArray() : tableFilters;

				logFormat.setLogFormat("scan", scanSourceMetaData);

				logger.info(logFormat.getFormattedLog(),
						"***************** Processing on Gateway started for Execution id: " + executionId
								+ "  ********************");

				// The directory must exist before any of the writeJsonToFile calls that target
				// ./scan_output/<execution_id>/.
				create_output_directory(executionId, logFormat);
				// Also registers the executor returned by Catalog under jobId, so the shutdown
				// below can reach it.
				JSONArray catalogInfo = executeCatalogQueries(scanSourceMetaData, jobId, logFormat);
				JSONArray modifiedCatalogInfo = getFilteredCatalogInfo(catalogInfo, scanSourceMetaData, scanType, tableFilters,
						logFormat);
				// Produces one entry per successful query type, and an Error entry if any query
				// failed.
				JSONObject catalogResults = convertArrayToObject(modifiedCatalogInfo, logFormat);

				// Tables are built only when both the table and column queries succeeded. If
				// neither key nor Error is present, nothing is uploaded, but control is still
				// returned below.
				if (catalogResults.containsKey("COLS_META") && catalogResults.containsKey("TBLS_META")) {
					JSONObject tablesProfile = tablesProfileJSON(catalogResults, isCDataSrc, scanSourceMetaData, logFormat);
					logger.info(logFormat.getFormattedLog(),
							"Total number of tables found for execution_id: " + executionId + " = "
									+ tablesProfile.size());
					
					// If the metadata has no scan_options_included, the contains call throws, the
					// outer catch logs it, and the step-function callback is skipped.
					JSONArray optionsIncluded = (JSONArray) scanSourceMetaData.get("scan_options_included");	
					// The catalog-only upload runs only when profiling is not requested. With CTG
					// and PRF together, only the profiling branch runs.
					if(optionsIncluded.contains("CTG") && !optionsIncluded.contains("PRF")) {
						executeCatalogOnlyFlow(tablesProfile,executionId, s3PreSignedURLInfo, logFormat);	
					}					
					if(optionsIncluded.contains("PRF")) {
						executeProfileQueries(scanSourceMetaData, jobId, tablesProfile, executorService, logFormat);
					}
					// Lineage runs independently of CTG and PRF. It also sets is_linage_scan,
					// which is read when the payload for the step function is built.
					if(optionsIncluded.contains("LIN")) {
						executeLineageWorkflow(scanSourceMetaData);
					}
				}
				else if (catalogResults.containsKey("Error")) {
					// The catalog results object is reused as the error payload and written to
					// error_output.json.
					catalogResults.put("is_errored", true);
					catalogResults.put("error_msg", String.valueOf(catalogResults.get("Error")));
					catalogResults.put("error_type", "catalog");
					catalogResults.put("execution_id", executionId);
					loadScanErrorsToS3(catalogResults, scanSourceMetaData, logFormat);
				}

				
				// send the signal to shutdown the executor service
				ExecutorServiceHandler.shutDownExecutorService(jobId);
				// Reads the property through FileUtil with a default of false, not through the
				// static IS_CLOUD_SAWS field.
				String is_cloud_saws = FileUtil.getPropertyWithDefault("is.cloud.saws", "false");
				String taskId = "";
				if (is_cloud_saws.equalsIgnoreCase("true")) {
					TaskMetadataService taskMetadataService = new TaskMetadataService();
					// taskId stays empty outside the cloud deployment.
					taskId = taskMetadataService.taskId;
				}
				returnControlToStepFunction(scanSourceMetaData, API_KEY, taskId);
				

				long endTime = System.currentTimeMillis();
				float executionTime = (endTime - startTime) / 1000;
				logger.info(logFormat.getFormattedLog(),
						"Total Execution Time for Execution Id : " + executionId + " is : "
								+ executionTime);

				logger.info(logFormat.getFormattedLog(),
						"***************** Processing on Gateway completed for Execution id: " + executionId
								+ " ********************");
				
			} else {				
				logger.error(logFormat, "Scan source metadata is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error ", e);
		} finally {
			// These cleanup steps run after success and failure alike, so the job is never left
			// marked as running.
			System.setProperty("IsJobRunning", "false");
			ExecutorServiceHandler.removeExecutorService(jobId);
			StatusUtil.decrementJobCount();

		}
	}
	
	/**
	 * For each table entry it builds a schema-qualified name and uploads that entry's JSON. For
	 * example, schema "sales" with table "orders" gives "sales.orders", and a table already named
	 * "sales.orders" is left as it is. A null or empty map uploads nothing.
	 */
	private void executeCatalogOnlyFlow(JSONObject tablesProfile, String executionId, JSONObject S3PreSignedURLInfo, LogFormat logFormat) {
		
		if(tablesProfile == null || tablesProfile.isEmpty()) {
			return;
		}
		tablesProfile.keySet().forEach((key) -> {
			JSONObject profileJson = (JSONObject) tablesProfile.get(key);				
			String tableName = String.valueOf(profileJson.get("table_name"));
			String schemaName = String.valueOf(profileJson.get("table_schem"));			
			String tableNameWithSchema = Util.isNotNullOrEmpty(schemaName) && !tableName.startsWith(schemaName+".") ? schemaName+"."+tableName : tableName;
			uploadTableJsonToS3(profileJson, executionId, tableNameWithSchema, S3PreSignedURLInfo, logFormat);							
		});
	}		
	
	/**
	 * Returns true only when the injected value equals "true", ignoring case. A null value or any
	 * other text gives false.
	 */
	public static boolean isCloudSaws() {
		if(IS_CLOUD_SAWS != null && IS_CLOUD_SAWS.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes one file per table, named from the cleaned table name plus "_input.json", and uploads
	 * it to the shared pre-signed S3 target. In cloud mode the local path is left out of the log.
	 */
	private void uploadTableJsonToS3(JSONObject profileJson, String executionId, String tableNameWithSchema, JSONObject S3PreSignedURLInfo,LogFormat logFormat) {

		String baseFilePath = "./scan_output/" + executionId + "/";
		String jsonFilePath = baseFilePath + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_input.json";	
		FileUtil.writeJsonToFile(jsonFilePath, profileJson);
		MultipartFileUploader.uploadFileToS3(jsonFilePath, S3PreSignedURLInfo, logFormat);
		logger.info(logFormat.getFormattedLog(), "Metadata file uploaded to S3."	,isCloudSaws() ? "":	"File path :" + jsonFilePath);
	}
	
	/**
	 * Writes one raw catalog array to a fixed file name and uploads it. Any failure is logged and
	 * swallowed, so building the table map continues even if an upload fails.
	 */
	private void saveCatalogInfoInS3(JSONArray catalogInfo, String fileName, JSONObject scanSourceMetaData, LogFormat logFormat) {
		try {
			String executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
			JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMetaData.get("s3_pre_signed_post_url");			
			String baseFilePath = "./scan_output/" + executionId + "/";
			String jsonFilePath = baseFilePath +  fileName;
			FileUtil.writeJsonToFile(jsonFilePath, catalogInfo);
			MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
			logger.info(logFormat.getFormattedLog(), "Catalog metadata file uploaded to S3."	,isCloudSaws() ? "":	"File path :" + jsonFilePath);
		}catch(Exception e) {
			logger.error("Error while saving catalog information in S3. ", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds {"Payload":{execution_id, task_id, is_linage_scan}}, places it as a JSON string under
	 * "output", and adds the task token. is_linage_scan defaults to false when
	 * executeLineageWorkflow never set it. Exceptions propagate to executeScanJob.
	 */
	private void returnControlToStepFunction(JSONObject scanSourceMeta, String API_KEY, String taskId) throws Exception {
		System.out.println(" Return control to step function .... ");
		JSONObject payload = new JSONObject();		
		JSONObject payloadObj = new JSONObject();		
		payloadObj.put("execution_id", String.valueOf(scanSourceMeta.get("execution_id")));		
		payloadObj.put("task_id", taskId);
		payloadObj.put("is_linage_scan", scanSourceMeta.get("is_linage_scan") !=null ? scanSourceMeta.get("is_linage_scan") : false);		
		payload.put("Payload", payloadObj);
		JSONObject output = new JSONObject();
		// The payload is stored as serialized text, not as a nested object, so the receiver gets
		// JSON encoded inside a string.
		output.put("output", payload.toJSONString());
		output.put("taskToken", String.valueOf(scanSourceMeta.get("task_token")));
		// Waits five seconds before the callback is posted.
		Thread.sleep(5000);
		 TLSHttpsRequestor.postJsonData(RETURN_CONTROL_TO_SFN_URL, output.toJSONString(), API_KEY);
	}

	/**
	 * Prepares the source before the catalog queries run. AS3 sources wait for the crawler,
	 * Databricks sources open a native connection, and other types do nothing. Errors, including a
	 * null source_type, are logged and swallowed, so the catalog queries still run.
	 */
	private void preExecutionCallForDatasource(JSONObject scanSourceMetaData, LogFormat logFormat) {
		try {
			String sourceType = (String) scanSourceMetaData.get("source_type");
			if (sourceType.equals("AS3")) {
				executeCrawler(scanSourceMetaData, logFormat);
			}else if (RefDBType.isDatabricks(sourceType)) {
				connectionService.connectWithNativeDatabricks((JSONObject)scanSourceMetaData.get("connection_config"), logFormat);
			}
		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(), "Error ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when connection_config has useGlueCrawler set to true. It then polls the crawler
	 * status endpoint every ten seconds. The loop ends only when the state is Ready, ignoring
	 * case, or when a request or parse throws, which propagates to the caller.
	 */
	private void executeCrawler(JSONObject scanSourceMetaData, LogFormat logFormat) throws Exception {
		String crawlerState = null;
		JSONObject connectionConfig = (scanSourceMetaData.get("connection_config") != null) ? (JSONObject) scanSourceMetaData.get("connection_config") : new JSONObject();
		// Casts straight to Boolean, so the value must be a JSON boolean and not a string.
		Boolean useGlueCrawler = (connectionConfig.get("useGlueCrawler") != null) ? (Boolean) connectionConfig.get("useGlueCrawler") : false;
		if(useGlueCrawler) {
			String accessKey = (String) connectionConfig.get("accessKey");
			String secretKey = (String) connectionConfig.get("secretKey");
			String region = (String) connectionConfig.get("region");
			String crawlerName = (String) connectionConfig.get("glueCrawler");

			String API_key = FileUtil.getAPIkey();	

			JSONObject json_obj = new JSONObject();
			json_obj.put("region", region);
			json_obj.put("crawler-name", crawlerName);
			while (true) {
				String response = TLSHttpsRequestor.executePost(crawlerStatusURL, json_obj.toJSONString(), API_key, accessKey, secretKey, logFormat);
				JSONParser parser = new JSONParser();				
				JSONObject resp_json = (JSONObject) parser.parse(response);				
				JSONObject body = (JSONObject) resp_json.get("body");
				crawlerState = (String) body.get("State");
				logger.info(logFormat.getFormattedLog(),"Crawler state : " + crawlerState);				
				if (crawlerState.equalsIgnoreCase("Ready")) {
					logger.info(logFormat.getFormattedLog(),"Crawler is ready");
					break;
				}
				Thread.sleep(10000);
			}
		}
	}
	
	/**
	 * Catalog returns a two-element array: the query results at index 0 and the executor it used
	 * at index 1. The executor is registered under jobId so the shutdown in executeScanJob can
	 * reach it.
	 */
	@SuppressWarnings("all")
	private JSONArray executeCatalogQueries(JSONObject scanSourceMetaData, String jobId, LogFormat logFormat)
			throws Exception {
		preExecutionCallForDatasource(scanSourceMetaData, logFormat);
		Catalog catalog = new Catalog(scanSourceMetaData, dataSourceFactory, logFormat);
		
		Object[] executeCatalogQueriesRes = catalog.executeCatalogQueries();
		JSONArray catalogInfo = (JSONArray) executeCatalogQueriesRes[0];
		ExecutorService executorService = (ExecutorService) executeCatalogQueriesRes[1];
		//add executorService to map 
		ExecutorServiceHandler.addExecutorService(jobId, executorService);
		return catalogInfo;
	}

	/**
	 * Submits one ProfileTable per table to a local pool and blocks until all of them finish. The
	 * pool size is half of max.database.connection.allowed, rounded down: the default 10 gives 5
	 * and 3 gives 1. A setting of 1 gives 0, which newFixedThreadPool rejects with
	 * IllegalArgumentException.
	 */
	@SuppressWarnings("unused")
	private void executeProfileQueries(JSONObject scanSourceMetaData, String jobId, JSONObject tablesProfile,ExecutorService mainExecutorService, LogFormat logFormat)
			throws Exception {
		Integer poolSize = Integer
				.parseInt(FileUtil.getPropertyWithDefault("max.database.connection.allowed", "10"));

		poolSize = (int) Math.round(Math.floor((double) poolSize / 2.0));
		ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
		//add executorService to map 		
		ExecutorServiceHandler.addExecutorService(jobId, mainExecutorService);
		

		int totalTableCount = tablesProfile.size();
		// The total and this counter are shared by every ProfileTable task created below.
		AtomicInteger remainingTableCount = new AtomicInteger(tablesProfile.size());
		tablesProfile.keySet().forEach((key) -> {
			JSONObject tableProfile = (JSONObject) tablesProfile.get(key);
			ProfileTable profileTable = new ProfileTable(scanSourceMetaData, dataSourceFactory, tableProfile,
					mainExecutorService, totalTableCount, remainingTableCount, updateSerializationLibURL, logFormat);
			executorService.execute(profileTable);
		});
		// shutdown stops new submissions, and the wait that follows keeps the step-function
		// callback from running until profiling is done.
		executorService.shutdown();		
		waitForExecutorServiceToTerminate(executorService);
	}

	
	/**
	 * Turns the lineage template into a Workflow and starts it. It builds a single SourceConfig
	 * from connection_config, stamps the source id on every action, puts execution_id into the
	 * workflow context, and attaches the S3 upload info. Without a lineage template it only
	 * records is_linage_scan as false.
	 */
	private void executeLineageWorkflow(JSONObject scanSourceMetaData) {
		JSONObject queriesTemplate = JsonUtil.getSafeJsonObject(scanSourceMetaData, "queries_template");
		JSONObject lineageWorkflow =  JsonUtil.getSafeJsonObject(queriesTemplate, "lineage");
		JSONObject connectionConfig =  JsonUtil.getSafeJsonObject(scanSourceMetaData, "connection_config");
		JSONObject S3PresignedUrlInfo =  JsonUtil.getSafeJsonObject(scanSourceMetaData, "s3_pre_signed_post_url");
		String sourceId = String.valueOf(connectionConfig.get("source_id"));
		String srcType = String.valueOf(scanSourceMetaData.get("source_type"));
		// This changes the shared metadata object, so returnControlToStepFunction later reads this
		// flag.
		scanSourceMetaData.put("is_linage_scan", lineageWorkflow != null);
		if(lineageWorkflow != null) {
			Workflow workflow =  JsonObjectMapperUtil.getObjectFromJsonObject(lineageWorkflow, Workflow.class);
			SourceConfig sourceConfig =  JsonObjectMapperUtil.getObjectFromJsonObject(connectionConfig, SourceConfig.class);
			sourceConfig.setSrcType(srcType);
			sourceConfig.setSourceId(sourceId);
			// The domain is taken from the host setting.
			sourceConfig.setDomain(sourceConfig.getHost());
			JSONObject authInfoJson =  JsonUtil.getSafeJsonObject(JsonUtil.getSafeJsonObject(lineageWorkflow, "state_machine"), "auth_info");
			if(authInfoJson != null) {			
			AuthInfo authInfo =  JsonObjectMapperUtil.getObjectFromJsonObject(authInfoJson, AuthInfo.class);
			sourceConfig.setAuthInfo(authInfo);
			}	
			// May replace the secret key with a freshly generated Databricks access token.
			addAccessToken(srcType, connectionConfig, sourceConfig);
			List<SourceConfig> sourceConfigs = new ArrayList<SourceConfig>();
			sourceConfigs.add(sourceConfig);
			workflow.setSourceConfigs(sourceConfigs);
			List<State> states = workflow.getStateMachine().getStates();
			// Flattens the actions of every state so that each one gets the same source id.
			states.stream().map(state -> state.getActions()).flatMap(List::stream).forEach(action -> action.setSourceId(sourceId));
			String executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
			workflow.getWorkflowDataStore().getContext().put("execution_id", executionId);
			workflow.setS3PreSignedURLInfo(JsonObjectMapperUtil.getObjectFromJsonObject(S3PresignedUrlInfo, S3PreSignedURLInfo.class));
			// Converted back to JSON because startExecution takes a JSONObject.
			lineageWorkflow = JsonObjectMapperUtil.getJsonObjectFromObject(workflow);
			workflowExecutionService.startExecution(lineageWorkflow);
		}
		
	}

	/**
	 * Acts only for a Databricks source that uses AzureServicePrincipal and has a non-empty
	 * OAuthSecret. It builds a "DBN" data source from a new factory, not the injected one, and
	 * asks it for an access token. An empty token leaves the existing secret key in place.
	 */
	private void addAccessToken(String srcType, JSONObject connectionConfig, SourceConfig sourceConfig) {
		if(RefDBType.isDatabricks(srcType) && "AzureServicePrincipal".equalsIgnoreCase(sourceConfig.getAuthScheme()) && connectionConfig.containsKey("OAuthSecret") && Util.isNotNullOrEmpty(String.valueOf(connectionConfig.get("OAuthSecret")))){
				DataSourceFactory dataSourceFactory = new DataSourceFactory();
				DataSource dataSource = dataSourceFactory.getDataSource("DBN", connectionConfig, false, new LogFormat());
				DatabricksNativeSource databricksSource = (DatabricksNativeSource) dataSource;
				String accessToken = databricksSource.generateAccessToken();	
				if(Util.isNotNullOrEmpty(accessToken)) {
					sourceConfig.setSecretKey(accessToken);	
				}				
			
		}
	}

	/**
	 * Saves each raw catalog array as its own S3 file, then builds the per-table map. Tables must
	 * be added first, because addColumns and addConstraints attach rows only to existing entries.
	 * Foreign-key constraints are merged only for CData sources.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject tablesProfileJSON(JSONObject catalogResults, String isCDataSrc, JSONObject scanSourceMetaData, LogFormat logFormat) {
		JSONObject tables = new JSONObject();
		JSONArray tablesMeta = (JSONArray) catalogResults.get("TBLS_META");
		JSONArray colsMeta = (JSONArray) catalogResults.get("COLS_META");
		//Save the catalog information into S3
		saveCatalogInfoInS3(tablesMeta, "table_catalog_metadata.json", scanSourceMetaData, logFormat);
		saveCatalogInfoInS3(colsMeta, "column_catalog_metadata.json", scanSourceMetaData, logFormat);
		
		addTables(tables, tablesMeta, logFormat);
		addColumns(tables, colsMeta, logFormat);

		if (catalogResults.get("CONS_META") != null) {
			JSONArray consMeta = (JSONArray) catalogResults.get("CONS_META");
			saveCatalogInfoInS3(consMeta, "constraint_catalog_metadata.json", scanSourceMetaData, logFormat);
			addConstraints(tables, consMeta, logFormat);
		}

		if ("true".equalsIgnoreCase(isCDataSrc) && catalogResults.get("CONS_META_FOREIGN") != null) {
			JSONArray consForeignMeta =(JSONArray)catalogResults.get("CONS_META_FOREIGN");
			saveCatalogInfoInS3(consForeignMeta, "constraint_foreign_catalog_metadata.json", scanSourceMetaData, logFormat);
			addConstraints(tables, consForeignMeta, logFormat);
		}
		return tables;
	}

	/**
	 * Indexes tables by schema + "_" + lowercased table name: schema SALES with table Orders gives
	 * "SALES_orders", and the schema's case is kept. Rows in INFORMATION_SCHEMA are skipped. Each
	 * kept row gets empty cons and cols maps. A duplicate key replaces the earlier row. A row
	 * without table_name throws, is logged, and is skipped.
	 */
	@SuppressWarnings("unchecked")
	private void addTables(JSONObject tables, JSONArray table_results, LogFormat logFormat) {

		for (Object table_result : table_results) {
			try {
				JSONObject table_result_json = (JSONObject) table_result;

				String table_name = table_result_json.get("table_name").toString();
				String table_schema = String.valueOf(table_result_json.get("table_schem"));

				if(!"INFORMATION_SCHEMA".equalsIgnoreCase(table_schema)) {
					table_result_json.put("cons", new JSONObject());
					table_result_json.put("cols", new JSONObject());
					tables.put(table_schema+"_"+table_name.toLowerCase(), table_result_json);
				}				
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(logFormat.getFormattedLog(), "Error ", e);
			}
		}
	}

	/**
	 * Attaches each column row to its table's cols map, keyed by column name. column_name
	 * overrides col_name when present and is copied back into col_name. Rows for tables that were
	 * never indexed are skipped. A repeated column name replaces the earlier row.
	 */
	private void addColumns(JSONObject tables, JSONArray cols_results, LogFormat logFormat) {

		for (Object cols_result : cols_results) {
			String table_name = null;
			String table_schema = null;
			try {
				JSONObject cols_result_json = (JSONObject) cols_result;
				table_name = String.valueOf(cols_result_json.get("table_name"));
				table_schema = String.valueOf(cols_result_json.get("table_schem"));

				if(!"INFORMATION_SCHEMA".equalsIgnoreCase(table_schema)) {
					String column_name = null;
					if (cols_result_json.get("col_name") != null)
						column_name = cols_result_json.get("col_name").toString();
					if (cols_result_json.get("column_name") != null) {
						column_name = cols_result_json.get("column_name").toString();
						cols_result_json.put("col_name", column_name);
					}

					String modifiedTableNameWithSchema = table_schema+"_"+table_name.toLowerCase();
					if(!tables.containsKey(modifiedTableNameWithSchema))
						continue;
					JSONObject table = (JSONObject) tables.get(modifiedTableNameWithSchema);

					JSONObject cols = (JSONObject) table.get("cols");

					if (cols != null) {
						cols.put(column_name, cols_result_json);
					}
				}
			} catch (Exception e) {						
				logger.error(logFormat.getFormattedLog(), "add colum error: " + table_name, e);
			}
		}
	}

	/**
	 * Chooses keys by precedence: the table comes from table_name, then fktable_name; the
	 * constraint from constraint_name, fk_name, then pk_name; the column from col_name,
	 * fkcolumn_name, then column_name. Each row is stored under column + "_" + constraint, for
	 * example "id_pk_orders". A row whose table was never indexed makes table null, and the
	 * exception is caught and logged with the row.
	 */
	private void addConstraints(JSONObject tables, JSONArray cons_results, LogFormat logFormat) {

		for (Object result : cons_results) {
			JSONObject cons_result = (JSONObject) result;
			String table_name = "";
			String table_schema = "";
			try {
				if (cons_result.containsKey("table_name"))
					table_name = cons_result.get("table_name").toString();
				else if (cons_result.containsKey("fktable_name"))
					table_name = cons_result.get("fktable_name").toString();

				if (cons_result.containsKey("table_schem"))
					table_schema = String.valueOf(cons_result.get("table_schem"));
				else if (cons_result.containsKey("fktable_schem"))
					table_schema = String.valueOf(cons_result.get("fktable_schem"));

				String constraint_name = null;
				String constraintsKey = "constraint_name";
				if (cons_result.containsKey("constraint_name"))
					constraintsKey = "constraint_name";
				else if (cons_result.containsKey("fk_name"))
					constraintsKey = "fk_name";
				else if (cons_result.containsKey("pk_name"))
					constraintsKey = "pk_name";

				String column_name = null;
				String colKey = "col_name";
				if (cons_result.containsKey("col_name"))
					colKey = "col_name";
				else if (cons_result.containsKey("fkcolumn_name"))
					colKey = "fkcolumn_name";
				else if (cons_result.containsKey("column_name"))
					colKey = "column_name";

				constraint_name = (cons_result.get(constraintsKey) != null)
						? cons_result.get(constraintsKey).toString() : "";
				column_name = (cons_result.get(colKey) != null) ? cons_result.get(colKey).toString() : "";

				JSONObject table = (JSONObject) tables.get(table_schema+"_"+table_name.toLowerCase());
				JSONObject cons = (JSONObject) table.get("cons");

				if (cons != null) {
					cons.put(column_name + "_" + constraint_name, cons_result);
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error ", e);
				if(cons_result != null)
					logger.error("add constraints error: " + cons_result.toJSONString());
			}
		}
	}

	/**
	 * Returns the input unchanged when connection_config has no schema_names. Otherwise each
	 * successful TBLS_META result keeps only rows whose table_schem matches a listed schema,
	 * ignoring case. For example, "'sales','hr'" splits and strips to sales and hr. An empty
	 * entry, such as from a trailing comma, returns the unfiltered input at once.
	 */
	@SuppressWarnings("unchecked")
	private JSONArray getFilteredCatalogInfo(JSONArray catalogInfo, JSONObject scanSourceMetadata,
			String scanType, JSONArray tableFilters, LogFormat logFormat) {

		JSONObject catalogResults = new JSONObject();

		JSONArray filteredCatalogResults = new JSONArray();
		// The filtered result is removed and added again at the end, so TBLS_META moves last.
		// convertArrayToObject keys results by queryType, so that order does not matter.
		JSONArray modifiedCatalogInfo = (JSONArray) catalogInfo.clone();

		String tableNameWithSchema = "";

		JSONObject connectionConfig = (JSONObject) scanSourceMetadata.get("connection_config");

		if (!connectionConfig.containsKey("schema_names")) {
			return catalogInfo;
		}
		
		String schemaNames = (String) connectionConfig.get("schema_names");
		String[] schemaArr = schemaNames.split(",");

		for (Object result : catalogInfo) {
			JSONObject resultJSON = (JSONObject) result;
			try {
				String runStatus = String.valueOf(resultJSON.get("runStatus"));
				if ("0".equalsIgnoreCase(runStatus)) { // 0 means success
					JSONObject runJson = (JSONObject) resultJSON.getOrDefault("runJson", new JSONObject());
					JSONArray resultJson = (JSONArray) runJson.getOrDefault("results", new JSONArray());

					JSONObject tableJson = null;
					if (resultJson != null && !resultJson.isEmpty()
							&& String.valueOf(resultJSON.getOrDefault("queryType", ""))
									.equalsIgnoreCase("TBLS_META")) { // only for TBLS_META

						String tableName = "";
						String tableSchem = "";

						for (Object tableObj : resultJson) {
							tableJson = (JSONObject) tableObj;
							// A row with a null table_schem throws at the comparison below, and
							// the catch logs it and leaves this result unfiltered.
							tableSchem = (String) tableJson.get("table_schem");
							tableName = (String) tableJson.get("table_name");

							// If the same schema is listed twice, a matching row is added twice.
							for (String schema:schemaArr) {
								schema = StringUtils.strip(schema, "'");
								if (Util.isNullOrEmpty(schema)) {
									return catalogInfo;
								}
								if(tableSchem.equalsIgnoreCase(schema)) {
									tableNameWithSchema = tableName.startsWith(tableSchem+".") ? tableName : tableSchem+"."+tableName;
									filteredCatalogResults.add(tableJson);
								}
							}							

						}

						catalogResults.put("TBLS_META", filteredCatalogResults);
						((JSONObject) resultJSON.get("runJson")).replace("results", filteredCatalogResults);
						((JSONObject) resultJSON.get("runJson")).replace("runResult", filteredCatalogResults.size());

						// resultJSON is shared with the shallow clone, so the replaced
						// results are visible through modifiedCatalogInfo as well.
						modifiedCatalogInfo.remove(result);
						modifiedCatalogInfo.add(resultJSON);
					}
				} else if (resultJSON.containsKey("runError")) {
					String runError = String.valueOf(resultJSON.get("runError"));
					catalogResults.put("Error", runError);
				}
			} catch (Exception e) {
				logger.error(logFormat.getFormattedLog(), resultJSON.toJSONString());
				logger.error(logFormat.getFormattedLog(), e);
				e.printStackTrace();
			}
		}
		return modifiedCatalogInfo;
	}

	/**
	 * Maps each successful query's results array to its queryType: COLS_META, TBLS_META, CONS_META
	 * or CONS_META_FOREIGN. Other types are ignored. Any status other than "0" writes its runError
	 * under Error, and a later failure overwrites an earlier one. Repeated query types keep the
	 * last array.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject convertArrayToObject(JSONArray catalogInfo, LogFormat logFormat) {

		JSONObject catalogResults = new JSONObject();
		for (Object result : catalogInfo) {
			JSONObject resultJSON = (JSONObject) result;
			try {
				String runStatus = String.valueOf(resultJSON.get("runStatus"));
				if ("0".equalsIgnoreCase(runStatus)) { // 0 means success
					JSONObject runJson = (JSONObject) resultJSON.getOrDefault("runJson", new JSONObject());
					JSONArray arr = (JSONArray) runJson.getOrDefault("results", new JSONArray());

					if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("COLS_META")) {
						catalogResults.put("COLS_META", arr);
					} else if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("CONS_META_FOREIGN")) {
						catalogResults.put("CONS_META_FOREIGN", arr);
					} else if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("TBLS_META")) {
						catalogResults.put("TBLS_META", arr);
					} else if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("CONS_META")) {
						catalogResults.put("CONS_META", arr);
					}
				} else {
					String runError = String.valueOf(resultJSON.get("runError"));
					catalogResults.put("Error", runError);
				}
			} catch (Exception e) {
				logger.error(logFormat.getFormattedLog(), resultJSON.toJSONString());
				logger.error(logFormat.getFormattedLog(), e);
				e.printStackTrace();
			}
		}
		return catalogResults;
	}

	/**
	 * Returns false if any result has runStatus "-1". Every other status counts as success.
	 */
	@SuppressWarnings("unused")
	private Boolean isCatalogSuccess(JSONArray catalogInfo) {

		Boolean isCatalgSuccess = true;

		for (Object result : catalogInfo) {
			JSONObject resultJSON = (JSONObject) result;
			String runStatus = String.valueOf(resultJSON.get("runStatus"));
			// TODO: NEED TO ADD ANOTHER LOGIC PATH TO IDENTIFY
			// WHEN CATALOG RETRIEVED AND WHICH ONLY HAVE RUNSTATUS = 0 ...
			if ("-1".equalsIgnoreCase(runStatus)) { // -1 means failure
				isCatalgSuccess = false;
			}
		}
		return isCatalgSuccess;
	}

	/**
	 * Polls every 100 ms until the executor has terminated. An interrupt is printed and the
	 * polling continues, so interruption does not end the wait.
	 */
	private void waitForExecutorServiceToTerminate(ExecutorService executorService) {
		while (true) {
			if (executorService.isTerminated()) {
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the raw response text, or an empty string when the response is null or empty, or
	 * contains both "error" and "Forbidden".
	 */
	public String getScanJobMetadata(String jobId, String API_KEY) {
		String jobDetails = TLSHttpsRequestor.executePostScanSource(RUN_JOB_API, jobId, API_KEY);

		if (!Util.isNotNullOrEmpty(jobDetails) || (jobDetails.contains("error") && jobDetails.contains("Forbidden"))) {
			jobDetails = "";
		}
		return jobDetails;
	}

	/**
	 * Returns null when the API key is missing, an empty string when the response is empty or
	 * contains "error" anywhere, and otherwise the response body. caSigned, ignoring case, selects
	 * the TLS requestor; any other cert type uses the self-signed helper.
	 */
	public String getScanJobs(String API_KEY) {
		if (Util.isNotNullOrEmpty(API_KEY)) {
			String resp = (isCASignedCertConfigured(httpsCertType))
					? TLSHttpsRequestor.executeGet(FETCH_JOB_URL, new Object[0], new Object[0], API_KEY)
					: SelfSignedHttps.executeGetRequest(FETCH_JOB_URL, new Object[0], new Object[0], API_KEY);
			if (Util.isNullOrEmpty(resp) || resp.contains("error"))
				resp = "";
			return resp;
		} else {
			logger.info("API Key is missing in configuration file");
			System.out.println("API Key is missing in configuration file");
		}
		return null;
	}

	private boolean isCASignedCertConfigured(String CertType) {
		return "caSigned".equalsIgnoreCase(CertType);
	}

	private void create_output_directory(String executionId, LogFormat logFormat) {
		try {
			// mkdirs also creates ./scan_output itself if it is missing. Failures are only logged.
			File dir = new File("./scan_output/" + executionId);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), e);
		}

	}

	/**
	 * Writes the error object to error_output.json in the execution's directory and uploads it to
	 * the same pre-signed S3 target used for the catalog files.
	 */
	private void loadScanErrorsToS3(JSONObject errorObj, JSONObject scanSourceMeta, LogFormat logFormat) {		

		logger.debug(logFormat.getFormattedLog(), "Loading scan error to s3");
		String executionId = String.valueOf(scanSourceMeta.get("execution_id"));				
		String baseFilePath = "./scan_output/" + executionId + "/";
		String fileName = "error_output.json";
		String jsonFilePath = baseFilePath + fileName; 
		FileUtil.writeJsonToFile(jsonFilePath, errorObj);
		JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMeta.get("s3_pre_signed_post_url");
		MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
	}

}
