/*
 * Runs catalog rules queued through addRule; each entry is either cataloged in the background over
 * a CData data source or handed to the inherited executeCatalog. CData entries with a cataloging
 * operation connect a data source and clear the CData cache once per execute call. For Amazon S3
 * sources they may also start and poll a remote crawler, and then they are submitted to the
 * executor as CatalogCallable tasks. A second pass waits on each future, writes the result into
 * the entry, refreshes column types for S3 column catalogs (operation 12) and posts the entry,
 * while failures are posted with runStatus -1.
 */
package com.tordetro.model;

import com.tordetro.dataSource.CatalogCallable;
import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.GzipUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.PropsWithPlaceholderUtil;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.TLSHttpsRequestor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class CatalogingRule extends Executable {

	private static final CustomLogger logger = CustomLogger.getLogger(CatalogingRule.class);

	private DataSourceFactory dataSourceFactory;

	public CatalogingRule(ExecutorService executorService, DataSourceFactory dataSourceFactory, String certType,
				String postURL, LogFormat logFormat) {
		super(executorService, dataSourceFactory, certType, postURL, logFormat);
		this.certType = certType;
		this.dataSourceFactory = dataSourceFactory;
		this.logFormat = logFormat;
	}

	/**
	 * Entries without resultLimit get the string "1000000", the same ceiling postQueryResults
	 * trims to; the entry is appended to the inherited list that execute walks.
	 */
	public void addRule(JSONObject test) {
		if (test.get("resultLimit") == null) {
			test.put("resultLimit", "1000000");
		}
		super.getDbInfoAndQueryList().add(test);
	}

	@Override
	public void executeDependents() {
	}

	@Override
	public void execute(){

		logger.info("Starting cataloging");
		// Makes only the first CData entry of this call clear the cache; later entries skip it.
		boolean cDataCacheCleared = false;

		DataSource dataSource  = null;

		// Source ids whose crawler was started and polled in this call, so a second entry for the
		// same source skips the crawler.
		Set<Long> s3SourceCrawlerCompleted = new HashSet<>();

		JsonUtil jsonUtil = new JsonUtil();

		JSONArray arr = super.getDbInfoAndQueryList();

		// Futures are only read after every entry has been dispatched, so catalog tasks run while
		// the dispatch loop continues.
		Set<Future<CatalogData>> resultSetFutures = new HashSet<>();

		for (int i = 0; i < arr.size(); i++) {

			JSONObject dvttd = (JSONObject) arr.get(i);

			// isRef and sourceId must be numeric strings; they are parsed outside the try, so a
			// bad value throws out of execute and the remaining entries and futures are never
			// handled.
			Long operation = Long.valueOf(String.valueOf(dvttd.get("isRef")));
			String sourceType = String.valueOf(dvttd.get("sourceType"));
			Long sourceId = Long.parseLong(String.valueOf(dvttd.get("sourceId")));
			// Boolean.valueOf gives true only for "true" in any case; a missing key becomes "null"
			// and thus false, sending the entry to executeCatalog.
			Boolean isCdata = Boolean.valueOf(String.valueOf(dvttd.get("isCdata")));
			try {
				
				// Only these operation types are cataloged asynchronously through CData
				boolean isCataloging = (operation == 11L || operation == 12L || operation == 15L || operation == 16L );

				if ((isCdata != null) && (isCdata) && isCataloging) {
					dataSource = this.dataSourceFactory.getDataSource(String.valueOf(dvttd.get("sourceType")),
							dvttd, true, logFormat);

					dataSource.connect();
					if(!cDataCacheCleared){
						// The flag is set before the call, so a clear that throws is not attempted
						// again by later entries.
						cDataCacheCleared = true;
						logger.info("Clearing CData Cache");
						dataSource.cleanCDataCache();
					}

					if (RefDBType.isAmazonS3(sourceType)){
						// The status starts as STARTING, so crawlerCompleted is true only when
						// this source id was already handled earlier in the loop; otherwise a
						// crawler run is requested.
						String crawlerStatus = "STARTING";
						boolean crawlerCompleted = "READY".equals(crawlerStatus);
						if(s3SourceCrawlerCompleted.contains(sourceId)){
							crawlerCompleted = true;
						}
						logger.info("Is crawler already executed: "+ crawlerCompleted);
						boolean crawlerStarted = false;
						if(!crawlerCompleted){
							String response = initiateCrawlerExecution(dvttd, operation.intValue());
							// initiateCrawlerExecution has already posted the failure, so the
							// entry is skipped without submission; its source id is not recorded,
							// so a later entry for the same source tries the crawler again.
							if(!response.equalsIgnoreCase("SUCCESS")){
								continue;
							}
							crawlerStarted = true;
							logger.info("Crawler Started");
						}
						if(crawlerStarted){
							// Blocks the dispatch loop until the crawler reports READY or an
							// error, so later entries wait too; the source id is recorded in both
							// cases.
							checkCrawlerStatus(dvttd, operation.intValue(), sourceId);
							s3SourceCrawlerCompleted.add(sourceId);
						}
					}

					System.out.println("Adding Opeartion: " + operation);

					// The result set is null here; the one read in the second loop comes from the
					// CatalogData returned through the future.
					CatalogData catalogData = new CatalogData(dvttd, operation, null, sourceType, dataSource);

					Callable<CatalogData> catalogResult = new CatalogCallable(catalogData);

					Future<CatalogData> future = executorService.submit(catalogResult);
					resultSetFutures.add(future);
				} else {
					// Non-CData entries and operations other than 11, 12, 15 and 16 are cataloged
					// synchronously by the superclass.
					super.executeCatalog(dvttd);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Cataloging Eception: ", e);

				// Marks the entry failed and posts it at once with its own operation code.
				dvttd.put("runError", e.getMessage());
				dvttd.put("runStatus", -1);
				postQueryResults(postURL, certType, dvttd, operation.intValue());

				if(dataSource != null)
					dataSource.disconnect();
			}
		}

		// Futures sit in a HashSet, so results are awaited and posted in no fixed order; get()
		// blocks per task, and a task failure surfaces as an exception that is logged without
		// posting.
		for (Future<CatalogData> catalogResultFuture : resultSetFutures) {

			try {
				CatalogData resultData = catalogResultFuture.get();
				if (resultData != null){
					JSONObject dvttd = resultData.getDvttd();
					ResultSet resultSet = resultData.getResultSet();
					Long operation = resultData.getOperation();
					String sourceType = resultData.getSourceType();
					jsonUtil.updateJsonWithResult(dvttd, resultSet, false, null, false);
					// Only S3 column catalogs go through the serialization update, which rewrites
					// runJson with UPDATED_TYPE_NAME on matching rows.
					if(RefDBType.isAmazonS3(sourceType) && (operation.intValue() == 12)){
						logger.info("Initial Column Catalog: "+dvttd.get("runJson"));
						updateSerializationLibs(jsonUtil, dvttd, resultData.getDataSource(), resultSet);
						logger.info("After Serialization Column Catalog: "+dvttd.get("runJson"));
					}

					logger.debug("==> ==== dvttd with json result ===");
					logger.debug("==> " + dvttd.get("runJson"));
					logger.debug("==> ===============================");

					postQueryResults(postURL, certType, dvttd, operation.intValue());
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Cataloging Eception: ", e);
				if(dataSource != null)
					dataSource.disconnect();
			}			
		}

	}

	/**
	 * Carries one entry's inputs into CatalogCallable and its outputs back through the Future:
	 * entry JSON, operation code, result set, source type and the connected data source.
	 */
	public class CatalogData{

		JSONObject dvttd;

		Long operation;

		ResultSet resultSet;

		String sourceType;

		DataSource dataSource;

		public CatalogData(JSONObject dvttd, Long operation, ResultSet resultSet, String sourceType, DataSource dataSource) {
			super();
			this.dvttd = dvttd;
			this.operation = operation;
			this.resultSet = resultSet;
			this.sourceType = sourceType;
			this.dataSource = dataSource;
		}

		public JSONObject getDvttd() {
			return dvttd;
		}

		public void setDvttd(JSONObject dvttd) {
			this.dvttd = dvttd;
		}

		public Long getOperation() {
			return operation;
		}

		public void setOperation(Long operation) {
			this.operation = operation;
		}

		public ResultSet getResultSet() {
			return resultSet;
		}

		public void setResultSet(ResultSet resultSet) {
			this.resultSet = resultSet;
		}

		public String getSourceType() {
			return sourceType;
		}

		public void setSourceType(String sourceType) {
			this.sourceType = sourceType;
		}

		public DataSource getDataSource() {
			return dataSource;
		}

		public void setDataSource(DataSource dataSource) {
			this.dataSource = dataSource;
		}
	}

	/**
	 * Polls the crawler status endpoint every glue.crawler.check.delay.milliseconds (default 10000
	 * ms) and loops until the Crawler State is READY. An errorMessage in a response posts the
	 * entry as failed and returns normally, so no exception reaches execute.
	 */
	private void checkCrawlerStatus(JSONObject dvttd, int operationType,
			Long sourceId) throws InterruptedException, FileNotFoundException, ParseException, IOException {
		Long pollingDelay = Long.valueOf(FileUtil.getPropertyWithDefault("glue.crawler.check.delay.milliseconds", "10000"));
		boolean crawlerCompleted = false;
		while(!crawlerCompleted){
			String responseStr = getCrawlerStatus(dvttd);
			logger.info(responseStr);
			JSONObject responseObj = JsonUtil.parseToJsonObject(responseStr);
			if(responseObj.containsKey("errorMessage")){
				logger.error(responseObj.get("errorMessage"));
				dvttd.put("runError", responseObj.get("errorMessage"));
				dvttd.put("runStatus", -1);
				postQueryResults(postURL, certType, dvttd, operationType);
				return;
			}
			JSONObject crawlerObj = (JSONObject) responseObj.get("Crawler");
			String crawlerStatus = String.valueOf(crawlerObj.get("State"));
			logger.info("Source Id: "+sourceId + " - Crawler Status: "+ crawlerStatus);
			// READY leaves through continue before the sleep, so a first reply of READY adds no
			// delay.
			if("READY".equals(crawlerStatus)){
				crawlerCompleted = true;
				continue;
			}
			Thread.sleep(pollingDelay);
		}
	}

	/**
	 * Asks the service to start the crawler and returns "SUCCESS", or "FAILED" after posting the
	 * entry with runError and runStatus -1 when the reply carries an errorMessage.
	 */
	private String initiateCrawlerExecution(JSONObject dvttd, int operationType)
			throws ParseException, FileNotFoundException, IOException {
		String responseStr = executeCrawler(dvttd);
		logger.debug(responseStr);
		JSONObject responseObj = JsonUtil.parseToJsonObject(responseStr);
		if(responseObj.containsKey("errorMessage")){
			logger.error(responseObj.get("errorMessage"));
			dvttd.put("runError", responseObj.get("errorMessage"));
			dvttd.put("runStatus", -1);
			postQueryResults(postURL, certType, dvttd, operationType);
			return "FAILED";
		}
		return "SUCCESS";
	}

	/**
	 * Counts catalog rows per TABLE_NAME and asks the service to update each table's serialization
	 * library. It then clears the CData cache and reads the column catalog again, copying each
	 * column's fresh TYPE_NAME into the matching runJson row as UPDATED_TYPE_NAME.
	 */
	private void updateSerializationLibs(JsonUtil jsonUtil, JSONObject dvttd, DataSource dataSource, ResultSet resultSet) throws Exception {
		String currentJson = String.valueOf(dvttd.get("runJson"));
		JSONObject runJSON = jsonUtil.parseStringToJsonObject(currentJson);
		JSONArray array = (JSONArray) runJSON.get("results");
		Map<String, Integer> columnCountByTable = new HashMap<String, Integer>();
		for(int idx=0; idx<array.size(); idx++){
			JSONObject columnRow = (JSONObject) array.get(idx);
			String tableName = String.valueOf(columnRow.get("TABLE_NAME"));
			Integer count = columnCountByTable.get(tableName);
			count = count == null ? 0 : count;
			count++;
			columnCountByTable.put(tableName, count);
		}
		Iterator<Map.Entry<String, Integer>> it = columnCountByTable.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, Integer> mapElement = (Map.Entry<String, Integer>)it.next();
			updateSerializationLibForS3(dvttd, String.valueOf(mapElement.getKey()));
			// Waits one second per catalog row of the table before moving on: a table with 12 rows
			// sleeps 12000 ms.
			int sleepFor = 1000 * mapElement.getValue();
			logger.info("Sleep For " + sleepFor + " milliseconds");
			Thread.sleep(sleepFor);
	    }
		logger.info("Clearing CData Cache");
		dataSource.cleanCDataCache();
		resultSet = dataSource.getColumnCatalog();
		// Matches on column and table name ignoring case; every matching row gets the type, and
		// rows with no match get no UPDATED_TYPE_NAME.
		while(resultSet.next()){
			String columnName = resultSet.getString("COLUMN_NAME");
			String dataType = resultSet.getString("TYPE_NAME");
			String tableName = resultSet.getString("TABLE_NAME");
			for(int idx=0; idx<array.size(); idx++){
				JSONObject columnRow = (JSONObject) array.get(idx);
				if(columnName.equalsIgnoreCase(String.valueOf(columnRow.get("COLUMN_NAME")))
						&& String.valueOf(tableName).equalsIgnoreCase(String.valueOf(columnRow.get("TABLE_NAME")))){
					columnRow.put("UPDATED_TYPE_NAME", dataType);
				}
			}
		}
		// array is the list held by runJSON, so the edits are already in place; runJson is stored
		// back as a string, the form it was read from.
		runJSON.put("results", array);
		dvttd.put("runJson", runJSON.toJSONString());
	}

	/**
	 * Sends the credentials, region and glueCrawler name from the entry's connectionJson, plus the
	 * API token, to the crawler_status URL read from polling-urls.properties on the classpath.
	 * Each key must be present, since toString is called on the looked-up value. A certType of
	 * "caSigned" selects TLSHttpsRequestor; any other value selects SelfSignedHttps.
	 */
	private String getCrawlerStatus(JSONObject dvttd) throws ParseException, FileNotFoundException, IOException {
		JSONObject connectionJson = JsonUtil.parseToJsonObject(String.valueOf(dvttd.get("connectionJson")));


		String accessKey = connectionJson.get("accessKey").toString();
		String secretKey = connectionJson.get("secretKey").toString();
		String region = connectionJson.get("region").toString();
		String crawlerName = connectionJson.get("glueCrawler").toString();


		String token = FileUtil.getAPIkey();
		List<String> parameterNames = Arrays.asList("token", "accessKey", "secretKey", "region", "crawlerName");
		List<String> parameterValues = Arrays.asList(token, accessKey, secretKey, region, crawlerName);

		ClassLoader classLoader = getClass().getClassLoader();
		PropsWithPlaceholderUtil urlProps  = getFileProperties(classLoader.getResourceAsStream("polling-urls.properties"));
		String crawlerStatusUrl = urlProps.getString("apis.tordetro.crawler_status");;
		if ("caSigned".equalsIgnoreCase(certType)) {
			return TLSHttpsRequestor.executePost(crawlerStatusUrl, parameterValues, parameterNames);
		} else {
			return SelfSignedHttps.executePostRequest(crawlerStatusUrl, parameterValues, parameterNames);
		}
	}

	/**
	 * Loads the given stream into a fresh PropsWithPlaceholderUtil for a single URL lookup.
	 */
	private PropsWithPlaceholderUtil getFileProperties(InputStream is) throws FileNotFoundException, IOException {
		PropsWithPlaceholderUtil appProps = new PropsWithPlaceholderUtil();
		appProps.load(is);
		return appProps;
	}

	/**
	 * Same request as getCrawlerStatus, sent to the execute_crawler URL to start the crawler.
	 */
	private String executeCrawler(JSONObject dvttd) throws ParseException, FileNotFoundException, IOException {
		JSONObject connectionJson = JsonUtil.parseToJsonObject(String.valueOf(dvttd.get("connectionJson")));


		String accessKey = connectionJson.get("accessKey").toString();
		String secretKey = connectionJson.get("secretKey").toString();
		String region = connectionJson.get("region").toString();
		String crawlerName = connectionJson.get("glueCrawler").toString();


		String token = FileUtil.getAPIkey();
		List<String> parameterNames = Arrays.asList("token", "accessKey", "secretKey", "region", "crawlerName");
		List<String> parameterValues = Arrays.asList(token, accessKey, secretKey, region, crawlerName);

		ClassLoader classLoader = getClass().getClassLoader();
		PropsWithPlaceholderUtil urlProps  = getFileProperties(classLoader.getResourceAsStream("polling-urls.properties"));
		String executeCrawlerUrl = urlProps.getString("apis.tordetro.execute_crawler");;
		if ("caSigned".equalsIgnoreCase(certType)) {
			return TLSHttpsRequestor.executePost(executeCrawlerUrl, parameterValues, parameterNames);
		} else {
			return SelfSignedHttps.executePostRequest(executeCrawlerUrl, parameterValues, parameterNames);
		}
	}


	private String updateSerializationLibForS3(JSONObject dvttd, String tableName) throws ParseException, FileNotFoundException, IOException {
		logger.info("Serialization Started:: " + tableName);
		JSONObject connectionJson = JsonUtil.parseToJsonObject(String.valueOf(dvttd.get("connectionJson")));

		String accessKey = connectionJson.get("accessKey").toString();
		String secretKey = connectionJson.get("secretKey").toString();
		String region = connectionJson.get("region").toString();
		String dbName = connectionJson.get("database").toString();
		// The staging location is the bucket under the s3 scheme, followed by a slash and
		// s3StagingBucketfolderPath only when that key is present.
		String s3StagingBucket = "s3://" + connectionJson.get("stagingBucket").toString() + (connectionJson.get("s3StagingBucketfolderPath") != null ? "/" + connectionJson.get("s3StagingBucketfolderPath").toString() : "");

		String token = FileUtil.getAPIkey();
		List<String> parameterNames = Arrays.asList("token", "accessKey", "secretKey", "region", "dbName", "s3StagingBucket", "tableName");
		List<String> parameterValues = Arrays.asList(token, accessKey, secretKey, region, dbName, s3StagingBucket, tableName);

		ClassLoader classLoader = getClass().getClassLoader();
		PropsWithPlaceholderUtil urlProps  = getFileProperties(classLoader.getResourceAsStream("polling-urls.properties"));
		String updateSerializationLibUrl = urlProps.getString("apis.tordetro.update_serialization_lib_for_s3");;
		String response = "";
		if ("caSigned".equalsIgnoreCase(certType)) {
			response = TLSHttpsRequestor.executePost(updateSerializationLibUrl, parameterValues, parameterNames);
		} else {
			response = SelfSignedHttps.executePostRequest(updateSerializationLibUrl, parameterValues, parameterNames);
		}
		logger.info("Serialization Done:: " + tableName +" - "+ response);
		// The response is only logged; updateSerializationLibs ignores the return value.
		return response;
	}

	/**
	 * Wraps the entry, trimmed by limitRunJsonObject to 1000000, in a one-element array, encrypts
	 * the JSON, gzips it and posts it with the API token and the operation code as isRef. Any
	 * exception is logged and swallowed, so callers cannot tell whether the post succeeded.
	 */
	public static void postQueryResults(String postQueryResultURL, String certType, JSONObject result, int opType) {

		try {
			logger.debug("postQueryResults");
			JsonUtil jsonUtil = new JsonUtil();
			int resultLimit = 1000000;
			JSONArray jsonArray = new JSONArray();
			jsonArray.add(jsonUtil.limitRunJsonObject(result, resultLimit));
			String data = GzipUtil.compressString(CryptographicUtil.encrypt(jsonArray.toJSONString()));
			String token = FileUtil.getAPIkey();
			System.out.println("Posting for : "+ opType);

			String resp = "caSigned".equalsIgnoreCase(certType)
					? TLSHttpsRequestor.executePost(postQueryResultURL, Arrays.asList(data, token, String.valueOf(opType)),
							Arrays.asList("queryResultsEncrypted", "token", "isRef"))
					: SelfSignedHttps.executePostRequest(postQueryResultURL, Arrays.asList(data, token, String.valueOf(opType)),
							Arrays.asList("queryResultsEncrypted", "token", "isRef"));

			logger.debug("Server Response: " + resp);

			System.out.println("Posted DVTTD Record [" + result.get("id") + "] ");
			
			logger.debug("Posted DVTTD Record [" + result.get("id") + "] ");

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" Gzip Eception: ", e);
		}
	}
}
