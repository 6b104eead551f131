/*
 * Profiles one table: it submits a sample-data query, a table-level query and per-column queries
 * to the shared executor, waits for them, then fills the node with table and column profile
 * outputs. Query futures collect in the inherited futureResults, and results are found later by
 * query type and column id, so submitQueries must run before getQueryResults, and that before
 * processQueryResults. Histogram queries are submitted only while results are processed, because
 * their template takes the column's min and max from the base profile. Masked columns skip the
 * category, pattern and histogram queries and get "XXX" as min and max.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.model.ref.RefQueryType;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.MultipartFileUploader;
import com.tordetro.util.Util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProfileRule extends BaseRule {

	private static final CustomLogger logger = CustomLogger.getLogger(ProfileRule.class);

	public ProfileRule(ExecutorService executorService, ProfileNode node, List<Source> sources, Connector connector,
			String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat) {
		super(executorService, node, sources, connector, executionId, s3PreSignedURLInfo, logFormat);
		// Per-run folder that SampleDataUploadHandler writes the encrypted sample file into.
		this.baseFilePath = "./dq_analysis/" + this.executionId + "/";
	}

	@Override
	public void executeQueries() {
		ProfileNode profileNode = (ProfileNode) node;
		// Submitting first lets every query run on the executor at once, and getQueryResults then
		// waits on the collected futures before any result is read.
		submitQueries(profileNode);
		getQueryResults();
		processQueryResults();
		// The dump file name is the modified table name followed by "_output.json".
		dumpWebsocketMessageToS3(node.toJSON(),
				new StringBuilder(String.valueOf(getModifiedFileName(((ProfileNode) node).getTableName())))
						.append("_output.json").toString());
		sendMessageToWebsocket();
	}

	@Override
	protected void processQueryResults() {
		ProfileNode profileNode = (ProfileNode) node;
		// The table output is built from the "sample_query" and "base_table_profile" results
		// before the column loop.
		TableProfileOutput tableProfileOutput = generateTableProfileOutput();
		profileNode.setTblPrfOutput(tableProfileOutput);
		for (ColumnDetail columnDetail : profileNode.getColDetails()) {
			logger.info(logFormat.getFormattedLog(), "Processing results for column : ", columnDetail.getColName());
			// Null comes back when the column's BASE_PRF query failed; the histogram step then
			// fails inside its own try and is only logged.
			ColumnProfileOutput columnProfileOutput = generateColumnProfileOutput(columnDetail);
			// Masked columns carry "XXX" as min and max, so no histogram range could be built from
			// them.
			if (!columnDetail.getIsColumnMasked())
				executeQueryAndGetHistogramResults(columnProfileOutput, columnDetail);
			columnDetail.setPrfOutput(columnProfileOutput);
			// A "-1" status copied from a failed base query is kept; any other status becomes "0".
			if (!columnDetail.getPrfStatus().equalsIgnoreCase("-1")) {
				columnDetail.setPrfStatus("0");
			}
		}

	}

	public void executeQueryAndGetHistogramResults(ColumnProfileOutput columnProfileOutput,
			ColumnDetail columnDetail) {
		try {
			ProfileNode profileNode = (ProfileNode) node;
			ProfileQueries profileQueries = profileNode.getTemplateQueries().getProfileQueries();
			BaseProfileQueries baseProfileQueries = profileQueries.getQueries(columnDetail.getColDataType());
			// A non-empty histograms template is used first; otherwise the histogram JSON template
			// is passed on.
			Object histogramQuery = Util.isNotNullOrEmpty(baseProfileQueries.getHistograms())
					? baseProfileQueries.getHistograms()
					: baseProfileQueries.getHistogramJson();
			executeColumnHistogramQuery(histogramQuery, profileNode.getTableName(), columnDetail, columnProfileOutput);
			// Waits again so the histogram result submitted just above can be looked up on the
			// next line.
			getQueryResults(); // Get Histogram results
			JSONObject columnProfileOutputJson = getColumnProfileOutputJson("data_profile.num_stats.histograms",
					columnDetail);
			columnProfileOutput
					.setHist((JSONObject) columnProfileOutputJson.get("data_profile.num_stats.histograms"));
		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(),
					"Error found while executing column base profile queries. Error = ", e.getMessage());
		}
	}

	public void executeColumnHistogramQuery(Object query, String tableName, ColumnDetail columnDetail,
			ColumnProfileOutput columnProfileOutput) {
		logger.info(logFormat.getFormattedLog(), "Executing ", "data_profile.num_stats.histograms", " for ",
				columnDetail.getColName());
		String updatedQuery = TemplateQueries.getUpdatedHistogramQuery(query, columnDetail.getColDataType(), tableName,
				columnDetail.getColName(), columnProfileOutput.getMinValue(), columnProfileOutput.getMaxValue());
		// If the filled-in template is empty, nothing is submitted for this column.
		if (Util.isNotNullOrEmpty(updatedQuery)) {
			Source source = Source.findSourceById(columnDetail.getSrcId(), sources);
			JSONObject connConfig = source.getConnConfigForQueryExecutor(columnDetail.getColName(),
					columnDetail.getColId(), "data_profile.num_stats.histograms", updatedQuery);
			submitQueryToExecute(connConfig);
		}
	}

	public ColumnProfileOutput generateColumnProfileOutput(ColumnDetail columnDetail) {
		JSONObject columnProfileOutputJson = new JSONObject();
		ColumnProfileOutput columnProfileOutput = null;
		try {
			// A failed BASE_PRF query throws here, so the catch returns null and categories and
			// patterns are never merged.
			columnProfileOutputJson.putAll(getColumnProfileOutputJson("BASE_PRF", columnDetail));
			if (!columnDetail.getIsColumnMasked()) {
				// Category and pattern failures are only logged and add nothing to the merged
				// JSON.
				columnProfileOutputJson.putAll(getColumnProfileOutputJson("data_profile.cat_stats.categories",
						columnDetail));
				columnProfileOutputJson.putAll(getColumnProfileOutputJson("data_profile.pattern_stats.patterns",
						columnDetail));
			}
			columnProfileOutput = new ColumnProfileOutput(columnProfileOutputJson);
			if (columnDetail.getIsColumnMasked()) {
				columnProfileOutput.setMaxValue("XXX");
				columnProfileOutput.setMinValue("XXX");
			}
		} catch (Exception e) {
			logger.error("Error found while generating column profile output. Error = ", e.getMessage());
		}
		return columnProfileOutput;
	}

	/**
	 * The result is keyed by queryType, so merging several calls gives one entry per type, e.g.
	 * {"BASE_PRF": {...}, "data_profile.cat_stats.categories": {...}}.
	 */
	public JSONObject getColumnProfileOutputJson(String queryType, ColumnDetail columnDetail) throws Exception {
		JSONObject outputJson = new JSONObject();
		JSONObject queryResultsJson = findQueryResultsByQueryType(queryType, columnDetail.getColId());
		if (QueryExecutor.checkRunStatus(queryResultsJson)) {
			JSONArray queryResults = QueryExecutor.getRunJson(queryResultsJson);
			JSONObject modifiedQueryResults = modifyProfileResults(queryType, queryResults, columnDetail);
			outputJson.put(queryType, modifiedQueryResults);
		} else {
			// Only a base profile failure is fatal for a column: its error and status are copied
			// onto the column before throwing.
			if (RefQueryType.isBaseProfileQuery(queryType)) {
				logger.error(logFormat.getFormattedLog(), "Profiling failed for column :", columnDetail.getColName());
				columnDetail.setPrfErrorMsg(QueryExecutor.getRunError(queryResultsJson));
				columnDetail.setPrfStatus(QueryExecutor.getRunStatus(queryResultsJson));
				throw new Exception("Profiling failed for column :" + columnDetail.getColName());
			} else {
				logger.error(logFormat.getFormattedLog(), queryType, "query failed for column :",
						columnDetail.getColName());
			}
		}
		return outputJson;
	}

	public JSONObject modifyProfileResults(String queryType, JSONArray queryResults, ColumnDetail columnDetail) {
		JSONObject modifiedQueryResults = new JSONObject();
		switch (queryType) {
		case "BASE_PRF":
			// Only the first row is read, so an empty result throws IndexOutOfBoundsException.
			modifiedQueryResults = (JSONObject) queryResults.get(0); // Base Prf has only one row
			break;
		case "data_profile.num_stats.histograms":
			modifiedQueryResults = convertProfilingResultsArrayToJson(queryResults, columnDetail);
			break;
		case "data_profile.cat_stats.categories":
			modifiedQueryResults = convertProfilingResultsArrayToJson(queryResults, columnDetail);
			break;
		case "data_profile.pattern_stats.patterns":
			modifiedQueryResults = convertProfilingResultsArrayToJson(queryResults, columnDetail);
			break;
		// Unknown types give an empty object.
		default:
			logger.info("Query type not valid. Query type : ", queryType);
		}
		return modifiedQueryResults;
	}

	public JSONObject convertProfilingResultsArrayToJson(JSONArray queryResults, ColumnDetail columnDetail) {
		JSONObject modifiedQueryResults = new JSONObject();
		// Each row maps the column's value to its "cnt". Example: rows {value "NY", cnt 3} and
		// {value "LA", cnt 1} give {"NY":3,"LA":1}; a repeated value keeps the later count, a null
		// value becomes the key "null", and a non-numeric cnt throws NumberFormatException.
		queryResults.forEach(profileResult -> {
			JSONObject colResult = (JSONObject) profileResult;
			// The value is read under the modified form of the column name, not the raw name.
			String colValue = String.valueOf(colResult.get(getModifiedKey(columnDetail.getColName())));
			int valCount = Integer.valueOf(String.valueOf(colResult.get("cnt")));
			modifiedQueryResults.put(colValue, valCount);
		});
		return modifiedQueryResults;
	}

	public TableProfileOutput generateTableProfileOutput() {
		JSONObject sampleRecordsQueryResultsJson = findQueryResultsByQueryType("sample_query");
		String sampleUrl = getSampleUrlFromSampleResultsJson(sampleRecordsQueryResultsJson);
		JSONObject baseTableQueryResultsJson = findQueryResultsByQueryType("base_table_profile");
		String recordCount = getRecordCountFromBaseTableResults(baseTableQueryResultsJson);
		TableProfileOutput tableProfileOutput = new TableProfileOutput(recordCount, sampleUrl);
		return tableProfileOutput;
	}

	public String getRecordCountFromBaseTableResults(JSONObject baseTableQueryResultsJson) {
		// Stays "0" when the query failed or when no row has "num_rows"; otherwise the first row
		// with "num_rows" wins.
		String requiredRecordCount = "0";
		if (QueryExecutor.checkRunStatus(baseTableQueryResultsJson)) {
			JSONArray queryResults = QueryExecutor.getRunJson(baseTableQueryResultsJson);
			for (Object queryResultObj : queryResults) {
				JSONObject queryResultJson = (JSONObject) queryResultObj;
				if (queryResultJson.containsKey("num_rows")) {
					requiredRecordCount = String.valueOf(queryResultJson.get("num_rows"));
					break;
				}
			}
		} else {
			String error = QueryExecutor.getRunError(baseTableQueryResultsJson);
			logger.error(logFormat.getFormattedLog(), "Base table profile query failed. Error :", error);
			requiredRecordCount = "0";
		}
		return requiredRecordCount;
	}

	public String getSampleUrlFromSampleResultsJson(JSONObject sampleQueryResultsJson) {
		String requiredSampleUrl = null;
		// Only a status of exactly "-1" (any case) counts as failure, and the sample URL is then
		// null.
		if (QueryExecutor.getRunStatus(sampleQueryResultsJson).equalsIgnoreCase("-1")) {
			String error = QueryExecutor.getRunError(sampleQueryResultsJson);
			logger.error(logFormat.getFormattedLog(), "Sample Data query failed. Error :", error);
		} else {
			JSONArray queryResults = QueryExecutor.getRunJson(sampleQueryResultsJson);
			// The name used for the file comes from the result's "name" field.
			String tableName = String.valueOf(sampleQueryResultsJson.get("name"));
			requiredSampleUrl = SampleDataUploadHandler(queryResults, tableName);
		}
		return requiredSampleUrl;
	}

	public String SampleDataUploadHandler(JSONArray results, String tableName) {
		// With the default "false" the file stays local; any other value sends it to S3.
		String isCloudSAWS = FileUtil.getPropertyWithDefault("is.cloud.saws", "false");
		String fileName = new StringBuilder(String.valueOf(getModifiedFileName(tableName))).append("_sample_data.json")
				.toString();
		String queryOutputFilePath = baseFilePath + fileName;
		// The text is encrypted before writing, so the local file holds encrypted JSON.
		FileUtil.writeToFileIfNotExists(queryOutputFilePath, encryptText(results.toJSONString()));
		String filePathToReturn = queryOutputFilePath;
		if ("false".equalsIgnoreCase(isCloudSAWS)) {
			// on-prem saws
			logger.info(logFormat.getFormattedLog(), "On-Prem SAWS : Storing query output files in local file system");
		} else {
			// cloud saws
			logger.info(logFormat.getFormattedLog(), "Cloud SAWS : Uploading query output files to S3");
			// In the cloud branch the compressed copy is uploaded, and the returned value is the
			// S3 key built from the presigned info and the compressed file name instead of the
			// local path.
			String compressedQueryOutputFilePath = JsonUtil.compressJsonFile(queryOutputFilePath);
			MultipartFileUploader.uploadFileToS3(compressedQueryOutputFilePath, s3PreSignedURLInfo, logFormat);
			filePathToReturn = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(s3PreSignedURLInfo,
					extractFileNameFromPath(compressedQueryOutputFilePath));
		}
		return filePathToReturn;
	}

	public void submitQueries(ProfileNode profileNode) {
		// Table-level queries go first; each column's queries follow, all sharing the same
		// executor and future list.
		executeSampleQuery(profileNode.getTemplateQueries().getSampleQuery(), profileNode);
		executeBaseTableProfileQuery(profileNode.getTemplateQueries().getBaseTableProfile(), profileNode);
		for (ColumnDetail columnDetail : profileNode.getColDetails()) {
			logger.info(logFormat.getFormattedLog(), "Profiling started for ", columnDetail.getColName());
			executeColumnBaseProfileQueries(profileNode, columnDetail);
		}
	}

	public void executeColumnBaseProfileQuery(String query, String queryType, String tableName,
			ColumnDetail columnDetail, Source source) {
		// A null template means this query type is not set for the column's data type, so nothing
		// is submitted.
		if (query == null) {
			return;
		}
		logger.info(logFormat.getFormattedLog(), "Executing ", queryType, " for ", columnDetail.getColName());
		// The column name fills the template; the last argument is null here, while
		// executeSampleQuery passes the column list.
		String updatedQuery = TemplateQueries.getUpdatedQuery(query, tableName, columnDetail.getColName(), null);
		JSONObject connConfig = source.getConnConfigForQueryExecutor(columnDetail.getColName(), columnDetail.getColId(),
				queryType, updatedQuery);
		submitQueryToExecute(connConfig);
	}

	public void executeColumnBaseProfileQueries(ProfileNode profileNode, ColumnDetail columnDetail) {
		logger.info(logFormat.getFormattedLog(), "Executing Base Profile Queries for Column : ",
				columnDetail.getColName());
		try {
			// A failure for one column is caught here, so the remaining columns are still
			// submitted.
			Source source = Source.findSourceById(columnDetail.getSrcId(), sources);
			ProfileQueries profileQueries = profileNode.getTemplateQueries().getProfileQueries();
			BaseProfileQueries baseProfileQueries = profileQueries.getQueries(columnDetail.getColDataType());
			executeColumnBaseProfileQuery(baseProfileQueries.getBasePrf(), "BASE_PRF",
					profileNode.getTableName(), columnDetail, source);
			// Masked columns run only BASE_PRF.
			if (!columnDetail.getIsColumnMasked()) {
				executeColumnBaseProfileQuery(baseProfileQueries.getCategories(), "data_profile.cat_stats.categories",
						profileNode.getTableName(), columnDetail, source);
				executeColumnBaseProfileQuery(baseProfileQueries.getPatterns(), "data_profile.pattern_stats.patterns",
						profileNode.getTableName(), columnDetail, source);
			}
		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(),
					"Error found while executing column base profile queries. Error = ", e.getMessage());
		}
	}

	public void executeBaseTableProfileQuery(String query, ProfileNode profileNode) {
		logger.info(logFormat.getFormattedLog(), "Executing Base Table Profile Query for Table : ",
				profileNode.getTableName());
		Source source = Source.findSourceById(profileNode.getSrcId(), sources);
		// Only the table name is filled in; the column arguments are null.
		query = TemplateQueries.getUpdatedQuery(query, profileNode.getTableName(), null, null);
		JSONObject connConfig = source.getConnConfigForQueryExecutor(profileNode.getTableName(),
				profileNode.getTableId(), "base_table_profile", query);
		submitQueryToExecute(connConfig);
	}

	public void executeSampleQuery(String query, ProfileNode profileNode) {
		logger.info(logFormat.getFormattedLog(), "Executing Sample Data Query for Table : ",
				profileNode.getTableName());
		Source source = Source.findSourceById(profileNode.getSrcId(), sources);
		// "*" fills the column slot and the node's column details go in as the list.
		query = TemplateQueries.getUpdatedQuery(query, profileNode.getTableName(), "*", profileNode.getColDetails());
		JSONObject connConfig = source.getConnConfigForQueryExecutor(profileNode.getTableName(),
				profileNode.getTableId(), "sample_query", query);
		submitQueryToExecute(connConfig);
	}

	public Future<JSONObject> submitQueryToExecute(JSONObject connConfig) {
		Future<JSONObject> queryResultsFuture = null;
		try {
			// Each query gets its own QueryExecutor; its future is added to futureResults, where
			// getQueryResults collects it.
			QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory, connConfig, false, logFormat);
			queryResultsFuture = executorService.submit(queryExecutor);
			futureResults.add(queryResultsFuture);
		} catch (Exception e) {
			// On failure the stack trace is printed, null is returned and no future is recorded.
			e.printStackTrace();

		}
		return queryResultsFuture;
	}

	protected JSONObject getQueryResultsFromFuture(Future<JSONObject> queryResults) {
		JSONObject queryResultsJson = new JSONObject();
		try {
			// Blocks until the query finishes; a null or empty result, or an exception while
			// waiting, gives an empty JSONObject.
			if (queryResults.get() != null && !queryResults.get().isEmpty()) {
				queryResultsJson = queryResults.get();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queryResultsJson;
	}
}
