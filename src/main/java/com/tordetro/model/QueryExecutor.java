/*
 * Runs one query described by a JSON connection-info object against a data source from the
 * factory, and gathers the outcome in one JSON result object. The constructor copies identifying
 * fields from the connection info into that result and resolves the data source. call() times
 * executeQuery, which connects, runs either a catalog lookup or the query text, lets JsonUtil fill
 * the result, and disconnects in a finally block. Failures are recorded as runStatus "-1" with
 * runError, and are rethrown only for analytics queries. The static helpers read runStatus,
 * runError and runJson results back out of such result objects.
 */
package com.tordetro.model;

import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Raw Callable whose call() returns the queryResult object, so it can be run directly or submitted
 * to an executor service.
 */
public class QueryExecutor implements Callable {

	private static final CustomLogger logger = CustomLogger.getLogger(QueryExecutor.class);

	/**
	 * Returned by maxResultToJsonLimit when parsing fails before a limit is computed.
	 */
	private static final Long Default_Result_To_JSON_Limit = 70000L;

	private DataSourceFactory dataSourceFactory;
	private JSONObject dataSourceConnectionInfo;
	/**
	 * Created in the constructor and filled in place by JsonUtil; call and executeQuery both
	 * return this same instance.
	 */
	private JSONObject queryResult;
	private JSONArray queryResultArray;
	private JSONObject responseObject;
	private ArrayList<String> resultList;
	private int threadId;
	/**
	 * Passed unchanged to JsonUtil and the data source; nothing in this class changes it from
	 * false.
	 */
	private boolean convertResultToList = Boolean.FALSE;
	private JsonUtil jsonUtil;
	private boolean resultToMap;

	private String certType;

	private String postQueryResultURL;

	private JSONObject exportJSONOption;

	private DataSource dataSource;

	private String queryType;
	private String sourceType;
	private String runQuery;
	private Boolean isCdataSrc;
	private Boolean isCatalogQuery;
	private Boolean isAnalyticsQuery = Boolean.FALSE;

	private LogFormat logFormat;
	private String queryId;

	/**
	 * queryType and runQuery must be present because toString() is called on them. A missing
	 * source_type becomes the string "null" through concatenation. Only the exact string "true"
	 * under is_analytics_query turns analytics mode on.
	 */
	public QueryExecutor(DataSourceFactory dataSourceFactory, JSONObject connectionInfo, boolean isCataloging,
			LogFormat logFormat) {
		this.dataSourceFactory = dataSourceFactory;
		this.dataSourceConnectionInfo = connectionInfo;
		jsonUtil = new JsonUtil();
		resultToMap = Boolean.FALSE;
		if (connectionInfo.get("is_analytics_query") != null) {
			isAnalyticsQuery = "true".equals(connectionInfo.get("is_analytics_query"));
		}
		// query_id (snake case) supplies the id used in error logs, while queryId (camel case) is
		// copied into the result; a missing query_id gives "".
		queryId = connectionInfo.containsKey("query_id") ? connectionInfo.get("query_id") + "" : "";
		queryResult = new JSONObject();
		queryResult.put("queryType", connectionInfo.get("queryType").toString());
		queryResult.put("queryId", connectionInfo.containsKey("queryId") ? connectionInfo.get("queryId") : null);
		queryResult.put("name", connectionInfo.containsKey("name") ? connectionInfo.get("name") : null);
		queryResult.put("runQuery", connectionInfo.get("runQuery").toString());
		if (connectionInfo.get("columnName") != null) {
			queryResult.put("columnName", connectionInfo.get("columnName").toString());
		}
		if (connectionInfo.get("query_metadata") != null) {
			queryResult.put("query_metadata", connectionInfo.get("query_metadata").toString());
		}
		queryResultArray = new JSONArray();
		this.queryType = connectionInfo.get("queryType") + "";
		// Sample queries keep the original case of result keys.
		if ("sample_query".equalsIgnoreCase(queryType)) {
			jsonUtil.setkeyToLowercase(Boolean.FALSE);
		}
		this.logFormat = logFormat;
		dataSource = dataSourceFactory.getDataSource(dataSourceConnectionInfo.get("source_type") + "",
				dataSourceConnectionInfo, isCataloging, logFormat);
		this.runQuery = dataSourceConnectionInfo.get("runQuery") + "";
		this.sourceType = dataSourceConnectionInfo.get("source_type") + "";
		// Concatenation makes this case-insensitive and type-agnostic, so "TRUE" and Boolean true
		// both enable it. Together with isCatalogQuery it selects the catalog path in
		// executeQuery.
		this.isCdataSrc = "true".equalsIgnoreCase(dataSourceConnectionInfo.get("is_cdata_src") + "");
		this.isCatalogQuery = "COLS_META".equalsIgnoreCase(queryType) || "TBLS_META".equalsIgnoreCase(queryType)
				|| "CONS_META".equalsIgnoreCase(queryType) || "CONS_META_FOREIGN".equalsIgnoreCase(queryType);
	}

	public JSONObject call() throws Exception {

		// source_type must be present whenever the connection info is non-null.
		String dbType = dataSourceConnectionInfo != null ? dataSourceConnectionInfo.get("source_type").toString() : null;
		long startTime = System.currentTimeMillis();
		executeQuery(dbType);
		long endTime = System.currentTimeMillis();

		// Integer division gives whole seconds, so 179,999 ms becomes 179 and is not logged, while
		// 180,000 ms becomes 180 and is.
		long totalTime = (endTime - startTime) / 1000;

		if (Util.isNotNullOrEmpty(runQuery) && totalTime >= 180) {
			logger.debug(logFormat.getFormattedLog(), "Query Execution Time : " + totalTime + ", for Query Type : " + queryType);
		}

		// Reached only when executeQuery returns normally; an analytics failure propagates past
		// this line.
		cleanUp();
		return queryResult;
	}

	public JSONObject executeQuery(String dbType) throws Exception {

		try {
			if (isCdataSrc && isCatalogQuery) {
				dataSource.connect();
				ResultSet resultSet = dataSource.executeCatalog(queryType);
				jsonUtil.updateJsonWithResult(queryResult, resultSet, convertResultToList, resultList,
						isAnalyticsQuery);
			} else {
				try {
					executeSelectQueryOrProc(dbType);
				} catch (Exception e) {
					e.printStackTrace();

					// Lower-casing lets "Timeout" or "TIMEOUT" match.
					String exceptionMessage = e.getMessage().toLowerCase();
					// Only S3 sources get a retry; every other failure is rethrown to the outer
					// catch.
					if (exceptionMessage.contains("timeout") && RefDBType.isAmazonS3(dbType)) {
						logger.info(logFormat.getFormattedLog(), "Timeout exception, applying query limit");

						String limitOnTimeout = FileUtil.getPropertyWithDefault("athena.datalimit.on.timeout", "10000000");
						logger.info(logFormat.getFormattedLog(), runQuery);

						// With the default property, "select * from t" becomes "select * from t
						// limit 10000000". The retry uses the same dataSource, which the outer
						// finally has not disconnected yet.
						String query = runQuery + " limit " + limitOnTimeout;
						logger.info(logFormat.getFormattedLog(), query);

						ResultSet resultSet = dataSource.executeSelectQuery(query);
						jsonUtil.updateJsonWithResult(queryResult, resultSet, convertResultToList, resultList,
								isAnalyticsQuery);

					} else {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), " runError : " + e.getMessage());
			logger.error(logFormat.getFormattedLog(), " Error Trace : ", e);

			if (isCdataSrc && isCatalogQuery) {
				logger.error(logFormat.getFormattedLog(), "There are no queries running to get the cataloging data by CDATA");
			} else {
				logger.debug(logFormat.getFormattedLog(), " Errored query : " + runQuery);
			}
			if (isAnalyticsQuery) {
				logger.error("Errored query id : ", this.queryId);
			}

			// Non-analytics failures are swallowed here, so the caller finds runStatus "-1" and
			// runError in the returned object instead of getting an exception; checkRunStatus
			// tests for this.
			queryResult.put("runStatus", "-1");
			queryResult.put("runError", e.getMessage());

			if (isAnalyticsQuery) {
				throw e;
			}

		} finally {
			// Disconnects on success, on a swallowed failure and on a rethrow alike.
			if (dataSource != null) {
				dataSource.disconnect();
			}
		}
		return queryResult;
	}

	/**
	 * Appends the foreign-key rows from another result's runJson.results onto this result's
	 * runJson.results in place. A cast failure or missing runJson is logged, and the merge is
	 * skipped.
	 */
	private void mergeCDataConstraintResults(JSONObject forignKeyConstraints) {
		try {
			JSONArray primraykeyConstraints = (JSONArray) ((JSONObject) queryResult.get("runJson")).get("results");

			JSONArray forignkeyConstraintsArr = (JSONArray) ((JSONObject) forignKeyConstraints.get("runJson"))
					.get("results");

			primraykeyConstraints.addAll(forignkeyConstraintsArr);
			logger.debug(logFormat.getFormattedLog(), primraykeyConstraints.toJSONString());
		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(), "cdata constraist merge", e);
		}
	}

	/**
	 * Connects, prepares and executes in that order. If runQuery is empty, it only connects and
	 * leaves queryResult untouched.
	 */
	private void executeSelectQueryOrProc(String dbType) throws Exception {

		long startTime = System.currentTimeMillis();

		dataSource.connect();

		if (Util.isNotNullOrEmpty(runQuery)) {
			dataSource.prepareStatement(runQuery, convertResultToList, this.sourceType);
			ResultSet resultSet = dataSource.executeStatement(runQuery);
			if (!RefDBType.isExcel(dbType)) {
				// Asks the driver for 10000 rows per round trip, except for Excel sources.
				resultSet.setFetchSize(10000);
			}
			jsonUtil.updateJsonWithResult(queryResult, resultSet, convertResultToList, resultList,
					isAnalyticsQuery);
		}
	}

	/**
	 * Copies every key except runJson and keeps the first resultLimit rows, with a default of
	 * 50000. runJson is re-serialised as a string. If parsing fails, the input object is returned
	 * unchanged.
	 */
	private JSONObject limitRunJsonObject(JSONObject queryResultObj) {
		try {
			int resultLimit = dataSourceConnectionInfo.get("resultLimit") != null
					? Integer.parseInt(dataSourceConnectionInfo.get("resultLimit") + "")
					: 50000;

			JSONObject limitJson = new JSONObject();
			String runJsonStr = queryResultObj.get("runJson") + "";
			if (!Util.isNotNullOrEmpty(runJsonStr)) {
				JSONObject runJson = jsonUtil.parseStringToJsonObject(runJsonStr);
				if (runJson != null && !runJson.isEmpty()) {
					JSONObject newRunJson = new JSONObject();
					JSONArray results = (JSONArray) runJson.get("results");
					JSONArray limitedResult = new JSONArray();
					int resultsLength = results.size();
					Set<String> keys = queryResultObj.keySet();

					for (String key : keys) {
						if (!"runJson".equalsIgnoreCase(key)) {
							limitJson.put(key, queryResultObj.get(key));
						}
					}

					for (int i = 0; i < resultsLength && i < resultLimit; i++) {
						limitedResult.add(results.get(i));
					}
					newRunJson.put("results", limitedResult);
					// The original resultCount is kept, so 120000 rows trimmed to 50000 still
					// report 120000.
					newRunJson.put("resultCount", runJson.get("resultCount"));
					newRunJson.put("errors", runJson.get("errors") + "");
					limitJson.put("runJson", newRunJson.toString());
					return limitJson;

				} else {
					return queryResultObj;
				}
			}
			return queryResultObj;
		} catch (Exception e) {
			e.printStackTrace();
			return queryResultObj;
		}
	}

	private void cleanUp() {
		// Force GC to clear memory
		System.gc();
	}

	public JSONObject getResponseObject() {
		return responseObject;

	}

	public ArrayList<String> getResultList() {
		return this.resultList;
	}

	/**
	 * Returns null when the key is absent, otherwise its string form; for example, Long 500
	 * becomes "500".
	 */
	public String getProperty(JSONObject obj, String prop) {
		return obj.get(prop) != null ? obj.get(prop) + "" : null;
	}

	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}

	public JSONObject getDataSourceConnectionInfo() {
		return dataSourceConnectionInfo;
	}

	public JSONObject getQueryResults() {
		return queryResult;
	}

	public boolean getconvertResultToList() {
		return convertResultToList;
	}

	/**
	 * get the limit for result needs to be converted to the JSON. If export
	 * limit is available and greater than the result limit then export limit
	 * will be max limit.
	 */
	public Long maxResultToJsonLimit(JSONObject dataSourceInfoObj) {
		Long maxResultLimit = Default_Result_To_JSON_Limit;

		try {
			JsonUtil jsonUtil = new JsonUtil();
			JSONObject exportData = jsonUtil
					.parseStringToJsonObject(dataSourceInfoObj.get("exportConfigs") + "");

			// Without EXPORT_LIMIT, the resultLimit property is used instead. If that is absent
			// too, Long.valueOf(null) throws NumberFormatException, and the catch leaves the 70000
			// default.
			Long exportDataLimit = (exportData != null && exportData.get("EXPORT_LIMIT") != null)
					? Long.valueOf(exportData.get("EXPORT_LIMIT").toString())
					: Long.valueOf(getProperty(dataSourceInfoObj, "resultLimit"));

			// 300 applies only when resultLimit is absent but EXPORT_LIMIT is present:
			// EXPORT_LIMIT 200 with no resultLimit gives 300, and EXPORT_LIMIT 100000 with
			// resultLimit 500 gives 100000.
			Long resultLimit = dataSourceInfoObj != null && dataSourceInfoObj.get("resultLimit") != null
					? Long.valueOf(getProperty(dataSourceInfoObj, "resultLimit")).longValue() : 300L;

			// if export limit is available and greater than the result limit then
			// export limit will be max limit.
			maxResultLimit = exportDataLimit != null && exportDataLimit > resultLimit ? exportDataLimit : resultLimit;

		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(), "Exception: ", e);
		}
		return maxResultLimit;
	}

	/**
	 * Returns rows only when runStatus is "0" and runJson is a JSONObject. A string runJson, such
	 * as the one limitRunJsonObject produces, fails the cast and yields an empty array.
	 */
	public static JSONArray getRunJson(JSONObject jsonObject) {
		try {
			String runStatus = getRunStatus(jsonObject);
			if (runStatus.equalsIgnoreCase("0") && jsonObject.get("runJson") != null) {
				JSONObject runJson = (JSONObject) jsonObject.get("runJson");
				return (JSONArray) runJson.get("results");
			}
			return new JSONArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

	/**
	 * Concatenation turns a missing runStatus into "null".
	 */
	public static String getRunStatus(JSONObject jsonObject) {
		return jsonObject.get("runStatus") + "";
	}

	/**
	 * There is no catch here, so a missing runJson raises NullPointerException.
	 */
	public static String getKeyOrders(JSONObject jsonObject) {
		JSONObject runJson = (JSONObject) jsonObject.get("runJson");
		return runJson.get("keysOrder") + "";
	}

	public static String getRunError(JSONObject jsonObject) {
		return jsonObject.get("runError") + "";
	}

	/**
	 * Only "-1" counts as failure; "0" and a missing status ("null") both count as success.
	 */
	public static boolean checkRunStatus(JSONObject jsonObject) {
		return !getRunStatus(jsonObject).equalsIgnoreCase("-1");
	}
}
