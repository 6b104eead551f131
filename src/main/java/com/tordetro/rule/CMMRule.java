/*
 * Compares the results of a master ("MST") query and a reference ("REF") query and records
 * exception rows where metric values fall outside a variance percent or where rows exist on only
 * one side. executeQueries submits both queries through the inherited executor, collects their
 * results, and then getCompareMetricResults runs. That method updates each query's metadata and
 * stops if either run reports status "-1". Otherwise it builds row keys from the attribute columns
 * and runs either the keyed comparison or the single-row comparison. The exception records are
 * held in resQueryResults and posted back against the "RES" query, after which the node JSON is
 * saved to S3 and sent to the websocket.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CMMRule extends BaseRule{

	private static final CustomLogger logger = CustomLogger.getLogger(CMMRule.class);

	/**
	 * Replaced by getCompareMetricResults only when both runs succeed; otherwise it keeps its
	 * earlier value, an empty array on a first run, and that is what gets posted back.
	 */
	protected JSONArray resQueryResults = new JSONArray();

	public CMMRule(ExecutorService executorService, Node rule, List<Source> sources, Connector connector,
			String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat) {
		super(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo, logFormat);
	}

	@Override
	public void executeQueries() {
		// Execute master and reference queries in parallel
		executeQueries(getQueriesToExecuteInParallel());

		// Get each row count for all query types
		getCompareMetricResults();

		// Post back variance results
		postBackResultsHandler(resQueryResults, node.getQueryFromQryType("RES"));

		// Save output metadata json on s3
		dumpWebsocketMessageToS3(node.toJSON(), node.getRuleId() + "_output_metadata.json");

		// Send node json to websocket to notify ui rule is executed
		sendMessageToWebsocket();
	}

	/**
	 * Results are later found by their queryType field, not by their position in this array.
	 */
	public JSONArray getQueriesToExecuteInParallel() {
		SqlQuery masterQuery = node.getQueryFromQryType("MST");
		SqlQuery slaveQuery = node.getQueryFromQryType("REF");

		JSONArray queriesToExecuteInParallel = new JSONArray();
		queriesToExecuteInParallel.add(masterQuery);
		queriesToExecuteInParallel.add(slaveQuery);

		return queriesToExecuteInParallel;
	}

	/**
	 * Futures are appended to futureResults without clearing it, so a second call needs
	 * clearExecutionData first or earlier futures are collected again.
	 */
	public void executeQueries(JSONArray queries) {
		for (Object queryObj : queries) {
			SqlQuery query = (SqlQuery) queryObj;
			Future<JSONObject> queryResultFuture = submitQueryToExecute(query);
			futureResults.add(queryResultFuture);
		}
		getQueryResults();
	}

	public void clearExecutionData() {
		futureResults = new ArrayList<>();
		queryResultsJsonArray = new JSONArray();
	}

	/**
	 * The result count is the number of rows in the run JSON, and an error message is stored only
	 * when the status is "-1".
	 */
	public void updateQueryMetadata(JSONObject queryResultsJson, SqlQuery query) {
		JSONArray queryRunJson = QueryExecutor.getRunJson(queryResultsJson);
		query.setQryResultCnt(queryRunJson.size());

		String queryRunStatus = QueryExecutor.getRunStatus(queryResultsJson);
		query.setQryExecStatus(queryRunStatus);
		if (queryRunStatus.equalsIgnoreCase("-1")) {
			query.setQryErrorMsg(QueryExecutor.getRunError(queryResultsJson));
		}
	}

	public void getCompareMetricResults() {
		// Get query info from result json
		JSONObject masterQueryResultsJson = getQueryResultsFromQueryType("MST");
		JSONObject refQueryResultsJson = getQueryResultsFromQueryType("REF");

		SqlQuery masterQuery = node.getQueryFromQryType("MST");
		SqlQuery referenceQuery = node.getQueryFromQryType("REF");
		
		// Update respective query metadata
		updateQueryMetadata(masterQueryResultsJson, masterQuery);
		updateQueryMetadata(refQueryResultsJson, referenceQuery);

		// Verify whether master, reference query run status is success or failure
		if (!checkMasterRefQueriesRunStatus(masterQueryResultsJson, refQueryResultsJson)) {
			logger.error(logFormat.getFormattedLog(), "Master or Ref query failed.");
			return;
		}

		// Get query result json list from master, ref query results
		JSONArray masterResultsArray = QueryExecutor.getRunJson(masterQueryResultsJson);
		JSONArray refResultsArray = QueryExecutor.getRunJson(refQueryResultsJson);

		// Get the list of keys from master, reference json result array
		List<String> masterKeysList = extractKeysFromResults(masterResultsArray, masterQuery);
		List<String> refKeyList = extractKeysFromResults(refResultsArray, referenceQuery);

		// Compare two json (master, ref) objects and concatenate them if there is an
		// exception occurred
		if (masterKeysList.size() == 0 && Util.isNotNullOrEmpty(masterQuery.getMetricColumns())) {
			resQueryResults = compareAndConcatenateData(masterResultsArray, refResultsArray);

		} else {
			resQueryResults = compareAndConcatenateData(masterKeysList, refKeyList, masterResultsArray, refResultsArray);
		}

		SqlQuery resultQuery = node.getQueryFromQryType("RES");
		// The exception and total counts come from whichever comparison ran.
		resultQuery.setQryResultCnt(node.getExceptionCount());
		resultQuery.setTotalCnt(node.getTotalCount());
		resultQuery.setQryExecStatus("0");

	}

	/**
	 * Master key i must describe masterArray row i, and likewise for the reference side, because
	 * rows are fetched by list index.
	 */
	public JSONArray compareAndConcatenateData(List<String> masterKeysList, List<String> refKeyList,
			JSONArray masterArray, JSONArray refArray) {
		JSONArray resultArray = new JSONArray();
		List<String> matchedList = new ArrayList<>();
		this.node.totalCount = 0;
		logger.info(this.logFormat.getFormattedLog(), "Going to start comparison of Master and reference attributes");

		for (int i = 0; i < masterKeysList.size(); i++) {
			if (refKeyList.contains(masterKeysList.get(i))) {

				// A duplicated reference key always matches its first occurrence; each master row
				// with a matching key is compared and counted on its own.
				int refIndex = refKeyList.indexOf(masterKeysList.get(i));

				JSONObject masterElement = (JSONObject) masterArray.get(i);
				JSONObject refElement = (JSONObject) refArray.get(refIndex);

				boolean isException = checkExceptionsWithVariance(masterElement, refElement);

				if (isException)
					addExceptionRecord(masterElement, refElement, resultArray, "EQL");

				this.node.totalCount++;
				matchedList.add(masterKeysList.get(i));
			}
		}

		// Worked example: master keys [A,B], reference [B,C], compareType "FUL" gives B compared
		// (total 1), A as "LFT" (2), C as "RGT" (3), so there are two exceptions plus B if it is
		// outside the variance.
		if (this.node.compareType.equals("FUL")
				|| this.node.compareType.equals("LFT")) {
			for (int i = 0; i < masterKeysList.size(); i++) {
				if (!matchedList.contains(masterKeysList.get(i))) {
					JSONObject masterElement = (JSONObject) masterArray.get(i);
					addExceptionRecord(masterElement, null, resultArray, "LFT");
					this.node.totalCount++;
				}
			}
		}

		if (this.node.compareType.equals("FUL")
				|| this.node.compareType.equals("RGT")) {
			for (int i = 0; i < refKeyList.size(); i++) {
				if (!matchedList.contains(refKeyList.get(i)))  {
					JSONObject refElement = (JSONObject) refArray.get(i);
					addExceptionRecord(null, refElement, resultArray, "RGT");
					this.node.totalCount++;
				}
			}
		}

		this.node.setExceptionCount(resultArray.size());
		return resultArray;
	}

	/**
	 * Used when there are no keys, so the master row and the reference row are compared once and
	 * the total is always 1.
	 */
	public JSONArray compareAndConcatenateData(JSONArray masterArray, JSONArray refArray) {
		JSONArray resultArray = new JSONArray();

		// a query without a row compares as a row without values
		JSONObject masterElement = masterArray.isEmpty() ? new JSONObject() : (JSONObject) masterArray.get(0);
		JSONObject refElement = refArray.isEmpty() ? new JSONObject() : (JSONObject) refArray.get(0);

		boolean isException = checkExceptionsWithVariance(masterElement, refElement);

		if (isException)
			addExceptionRecord(masterElement, refElement, resultArray, "EQL");

		this.node.setExceptionCount(resultArray.size());
		this.node.setTotalCount(1);
		return resultArray;
	}

	/**
	 * Metric columns are paired by position, and a reference list shorter than the base list
	 * throws inside the try, which counts as an exception. If either column list or the variance
	 * is empty, no row is ever an exception.
	 */
	public Boolean checkExceptionsWithVariance(JSONObject masterElement, JSONObject refElement) {
		String baseMetricColumns = node.getQueryFromQryType("MST").getMetricColumns();
		String refMetricColumns = node.getQueryFromQryType("REF").getMetricColumns();

		if (Util.isNotNullOrEmpty(baseMetricColumns) && Util.isNotNullOrEmpty(refMetricColumns)
				&& Util.isNotNullOrEmpty(node.getVariancePercent())) {

			String[] baseColumns = baseMetricColumns.split(",");
			String[] refColumns = refMetricColumns.split(",");

			try {
				for (int index = 0; index < baseColumns.length; index++) {

					Double refValue = convertStringToDouble(
							String.valueOf(refElement.get(this.getModifiedKey(refColumns[index]))));
					Double baseValue = convertStringToDouble(
							String.valueOf(masterElement.get(getModifiedKey(baseColumns[index]))));
					// Parsed from the node's variance percent for each column, so a non-numeric
					// variance falls into the catch and marks the row as an exception.
					Double varianceValue = Double.valueOf(node.getVariancePercent());
					if (refValue == null || baseValue == null) {
						return true;
					} else {
						// Worked example: base 200 and variance 5 give tolerance 10, so reference
						// values from 190 to 210 inclusive match, while 189 is an exception. The
						// absolute value keeps the tolerance positive for negative bases.
						varianceValue = Math.abs(baseValue * (varianceValue / 100));
						if (refValue < (baseValue - varianceValue) || refValue > (baseValue + varianceValue)) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// values that cannot be compared are an exception, not a match
				return true;
			}
		}
		return false;
	}

	public Double convertStringToDouble(String strValue) {

		// A missing key reaches here as the text "null" through String.valueOf, and it is treated
		// like an empty value. Non-numeric text throws NumberFormatException for the caller to
		// catch.
		if (Util.isNullOrEmpty(strValue) || (strValue.equalsIgnoreCase("null"))) {
			return null;
		}
		return Double.parseDouble(strValue);

	}

	/**
	 * The LinkedHashMap keeps attribute columns first, then base_/ref_ metric pairs side by side.
	 * "RGT" blanks the base side, "LFT" blanks the reference side and "EQL" fills both; missing
	 * values appear as the text "null".
	 */
	public void addExceptionRecord(JSONObject masterElement, JSONObject refElement, JSONArray resultArray,String isOnlyLeftOrRight) {
		SqlQuery baseQuery = node.getQueryFromQryType("MST");
		SqlQuery refQuery = node.getQueryFromQryType("REF");

		String[] baseAttributeColumns = Util.isNotNullOrEmpty(baseQuery.getAttributeColumns()) ? baseQuery.getAttributeColumns().split(",") : new String[0];
		String[] baseMetricColumns = baseQuery.getMetricColumns().split(",");
		String[] refAttributeColumns = Util.isNotNullOrEmpty(refQuery.getAttributeColumns()) ? refQuery.getAttributeColumns().split(",") : new String[0];
		String[] refMetricColumns = refQuery.getMetricColumns().split(",");

		LinkedHashMap<String, String> exceptionRecord = new LinkedHashMap<>();
		// Reference attribute columns are written only when the base query has attribute columns.
		if (Util.isNotNullOrEmpty(baseQuery.getAttributeColumns())) {
			for (String key : baseAttributeColumns) {
				exceptionRecord.put("base_" + key,
						isOnlyLeftOrRight.equals("RGT") ? null :String.valueOf(masterElement.get(getModifiedKey(key))));
			}
			for (String key : refAttributeColumns) {
				exceptionRecord.put("ref_" + key,isOnlyLeftOrRight.equals("LFT") ? null :String.valueOf(refElement.get(getModifiedKey(key))));
			}
		}
		for (int index = 0; index < baseMetricColumns.length; index++) {
			exceptionRecord.put("base_" + baseMetricColumns[index],isOnlyLeftOrRight.equals("RGT") ? null : String.valueOf(masterElement.get(getModifiedKey(baseMetricColumns[index]))));
			exceptionRecord.put("ref_" + refMetricColumns[index],isOnlyLeftOrRight.equals("LFT") ? null :String.valueOf(refElement.get(getModifiedKey(refMetricColumns[index]))));
		}
		resultArray.add(exceptionRecord);
	}

	/**
	 * Only the status "-1" counts as a failure; any other status passes.
	 */
	public Boolean checkMasterRefQueriesRunStatus(JSONObject masterQueryResultsJson, JSONObject refQueryResultsJson) {
		String masterStatus = QueryExecutor.getRunStatus(masterQueryResultsJson);
		String refStatus = QueryExecutor.getRunStatus(refQueryResultsJson);

		if (masterStatus.equalsIgnoreCase("-1") || refStatus.equalsIgnoreCase("-1"))
			return false;
		return true;
	}

	/**
	 * The first entry whose queryType matches, ignoring case, wins. With no match an empty
	 * JSONObject is returned, whose status and rows then come from QueryExecutor's handling of
	 * that empty object.
	 */
	public JSONObject getQueryResultsFromQueryType(String queryType) {
		JSONObject requiredResultsJson = new JSONObject();
		for (Object resultsObj : queryResultsJsonArray) {
			JSONObject resultsJson = (JSONObject) resultsObj;
			String resultsQueryType = String.valueOf(resultsJson.get("queryType"));
			if (queryType.equalsIgnoreCase(resultsQueryType)) {
				requiredResultsJson = resultsJson;
				break;
			}
		}
		return requiredResultsJson;
	}

	/**
	 * A key is the attribute values joined with no separator, so "ab"+"c" and "a"+"bc" both give
	 * "abc" and match each other.
	 */
	public List<String> extractKeysFromResults(JSONArray results, SqlQuery query) {
		List<String> keyList = new ArrayList<>();

		if (Util.isNotNullOrEmpty(query.getAttributeColumns())) {
			String[] columns = query.getAttributeColumns().split(",");

			try {
				for (Object obj : results) {
					JSONObject jsonObject = (JSONObject) obj;
					StringBuilder builderStr = new StringBuilder();

					for (String key : columns) {
						// A non-string value throws ClassCastException, which the catch absorbs,
						// leaving only the keys of rows before it. A null value is appended as
						// "null".
						builderStr.append((String) jsonObject.get(getModifiedKey(key)));
					}

					keyList.add(builderStr.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return keyList;
	}

	

}
