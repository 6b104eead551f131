/*
 * Turns JDBC result sets into json-simple JSON, writes the outcome of a query run into a
 * run-status object, and offers parsing and lookup helpers. A query run enters at
 * updateRunResultOrRunJsonIntempDebug, which moves the cursor to the first row and calls
 * ResultSet2JSONObject. That method records the column order, then converts rows from the current
 * cursor position up to maxResultToJsonLimit while counting every row. The row count and key order
 * live in instance fields that later calls such as limitRunJsonObject read, so one instance
 * carries state from one conversion to the next. The static parse and lookup helpers use no
 * instance state.
 */
package com.tordetro.util;

import com.tordetro.logger.CustomLogger;
import com.google.gson.Gson;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtil {
	private final static CustomLogger logger = CustomLogger.getLogger(JsonUtil.class);
	/**
	 * Rows seen by the last conversion, including those past the cap, so it can exceed the number
	 * of rows actually emitted; reset at the start of ResultSet2JSONObject.
	 */
	private Long resultSetCounter = 0L;
	/**
	 * Column labels in result-set order from the last non-analytics conversion; getOrderedObject
	 * uses it to restore column order, since json-simple objects are hash maps with no key order.
	 */
	private List<String> orderedKeysList = new ArrayList<String>();
	JSONArray orderedKeysListWithTypes = new JSONArray();
	/**
	 * Row cap for conversion; overridden per run from the "maxResultToJsonLimit" entry and kept
	 * for later calls on the same instance.
	 */
	private Long maxResultToJsonLimit = 200000L;
	/**
	 * When true, non-analytics row keys are lowercased.
	 */
	private Boolean keyToLowercase = true;

	/**
	 * Convert ResultSet to JSON Method.
	 * 
	 * @param rs
	 * @param isAnalyticsQuery
	 * @return jsonObject
	 * @throws JSONException
	 */
	public final JSONObject ResultSet2JSONObject(ResultSet rs, boolean isAnalyticsQuery) throws JSONException {
		long startTime = System.currentTimeMillis();
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonObjectArray = new JSONArray();
		JSONObject map = new JSONObject();
		JSONArray errors = new JSONArray();
		// Reset so resultCount reflects only this result set.
		resultSetCounter = 0L;
		Integer recordLimit = 200000;
		ResultSetMetaData rsmd = null;
		String columnName = null;
		String columnValue = null;
		try {
			try {
				rsmd = rs.getMetaData();
				if (isAnalyticsQuery) {
					preserveKeysOrderWithTypes(rsmd);
				} else {
					preserveKeysOrder(rsmd);
				}
				// Starts with the row the cursor is already on, so the caller must have advanced
				// it; e.g. a cap of 200000 over 250000 rows gives 200000 results and resultCount
				// 250000.
				convertLimitedResultSetToJson(rsmd, rs, jsonObjectArray, map, isAnalyticsQuery);
			} catch (Exception e) {
				e.printStackTrace();
				// If a row fails, its message is recorded and conversion resumes from the
				// following row, so the failing row is skipped while the rows before it stay in
				// results.
				setErrorMessage(e.getMessage(), errors);
				convertNextRowsToJsonObject(rsmd, rs, jsonObjectArray, map, isAnalyticsQuery);
			}

			jsonObject.put("results", jsonObjectArray);
			jsonObject.put("resultCount", resultSetCounter);
			jsonObject.put("errors", errors);
			// Analytics runs get column id, label and type name per column; others get the plain
			// label list.
			jsonObject.put("keysOrder", isAnalyticsQuery ? orderedKeysListWithTypes : orderedKeysList);

		} catch (Exception e) {
			// Any exception escaping the conversion replaces the payload with a failure marker and
			// the message.
			jsonObject.put("result", "failure");
			jsonObject.put("error", e.getMessage());
			logger.error(e.getMessage());
		}
		long endTime = System.currentTimeMillis();
		float totalResultProcessTimeInSec = (endTime - startTime) / (float) 1000;

		return jsonObject;
	}

	/**
	 * Read the Metadata object and capture keys or column names in same order in
	 * which keys are coming from DB. This function generate keys order list.
	 * 
	 * @param rsmd
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> preserveKeysOrder(ResultSetMetaData rsmd) throws Exception {
		// the keys of this result set only
		orderedKeysList = new ArrayList<String>();
		// JDBC columns are 1-based, hence i + 1.
		for (int i = 0; i < rsmd.getColumnCount(); i++) {
			orderedKeysList.add(rsmd.getColumnLabel(i + 1));
		}
		return orderedKeysList;
	}

	/**
	 * Read the Metadata object and capture keys or column names in same order in
	 * which keys are coming from DB. This function generate keys order list along
	 * with key/column data type.
	 * 
	 * @param rsmd
	 * @return JSONArray
	 * @throws Exception
	 */
	public JSONArray preserveKeysOrderWithTypes(ResultSetMetaData rsmd) throws Exception {
		// Rebuilt on each call so types from an earlier result set do not linger; colId keeps the
		// 1-based JDBC index.
		orderedKeysListWithTypes = new JSONArray();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			JSONObject colObject = new JSONObject();
			colObject.put("colId", i);
			colObject.put("colName", rsmd.getColumnLabel(i));
			colObject.put("colType", rsmd.getColumnTypeName(i));
			orderedKeysListWithTypes.add(colObject);
		}
		return orderedKeysListWithTypes;
	}

	public void setErrorMessage(String errorString, JSONArray errors) {
		try {
			JSONObject error = new JSONObject();
			// A null message throws here and is only logged, so nothing is appended; otherwise the
			// raw message text is appended to errors.
			int firstIndexOfat = errorString.indexOf(":");
			int secondIndexOfat = errorString.indexOf(":", firstIndexOfat + 1);
			error.put("error", errorString);
			errors.add(errorString);
		} catch (Exception e) {
			logger.error("Exception: ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Convert ResultSet to JSON Object.
	 * 
	 * @param rsmd
	 * @param resultRow
	 * @param jsonObjectArray
	 * @throws Exception
	 */
	public void convertResultSetToJson(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray,
			boolean isAnalyticsQuery) throws Exception {
		// Like the capped variants but with no limit: every row from the current one onward is
		// added, so the cursor must already be on a row.
		do {
			rsmd = resultRow.getMetaData();
			jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));
			this.resultSetCounter++;
		} while (resultRow.next());
	}

	public static String convertToPythonFriendlyJson(String jsonString) {
		// the literals only, not the words inside strings
		Matcher matcher = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|\\b(null|true|false)\\b").matcher(jsonString);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String literal = matcher.group(1);
			// quoteReplacement keeps any $ or backslash inside copied strings from being read as
			// group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(literal == null ? matcher.group()
					: "null".equals(literal) ? "None" : "true".equals(literal) ? "True" : "False"));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public void convertLimitedResultSetToJson(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray,
			JSONObject map, boolean isAnalyticsQuery) throws Exception {
		do {
			// Every row is counted but only rows below the cap are added, e.g. cap 2 over 5 rows
			// adds 2 and leaves the counter at 5.
			if (resultSetCounter < maxResultToJsonLimit) {
				rsmd = resultRow.getMetaData();
				jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));
			}
			this.resultSetCounter++;
		} while (resultRow.next());
	}

	public void convertLimitedResultSetToJson(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray,
			int maxResultToJsonLimit, boolean isAnalyticsQuery) throws Exception {
		do {
			// Same loop but capped by the argument, which hides the field of the same name; the
			// counter is not reset here, so it continues from any earlier count.
			if (resultSetCounter < maxResultToJsonLimit) {
				rsmd = resultRow.getMetaData();
				jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));
			}
			this.resultSetCounter++;
		} while (resultRow.next());
	}

	public void convertNextRowsToJsonObject(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray,
			JSONObject map, boolean isAnalyticsQuery) throws Exception {
		try {
			// Begins with next(), so the current (failing) row is skipped; a further error ends
			// the loop after logging and keeps the rows added so far.
			while (resultRow.next()) {
				if (resultSetCounter < maxResultToJsonLimit) {
					rsmd = resultRow.getMetaData();
					jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));
				}
				this.resultSetCounter++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}

	public JSONObject convertRowToJsonObject(ResultSetMetaData rsmd, ResultSet resultRow, boolean isAnalyticsQuery)
			throws Exception {
		JSONObject resultJsonObject = new JSONObject();
		JSONObject jsonOrderedMap = new JSONObject();
		String columnName = null;
		String columnValue = null;
		// Values are read by label, so when two columns share a label getString returns the first
		// match and the JSON key is written once.
		for (int i = 0; i < rsmd.getColumnCount(); i++) {
			columnName = rsmd.getColumnLabel(i + 1);
			columnValue = getColValueUsingColName(resultRow, columnName);
			// Lowercasing happens after the value is read, because the lookup needs the label as
			// the driver reports it; analytics rows keep the original case.
			columnName = keyToLowercase && !isAnalyticsQuery ? columnName.toLowerCase() : columnName;
			// the value is escaped once, when the JSON is written
			jsonOrderedMap.put(columnName, columnValue);
		}
		return jsonOrderedMap;
	}

	private String getColValueUsingColName(ResultSet rs, String colName) {
		// SQL NULL comes back as null, while a failed read, for example with no current row,
		// yields the empty string.
		String columnValue = "";
		try {
			columnValue = rs.getString(colName);
		} catch (Exception e) {
			logger.info("Unable to get column value from result set.");
		}
		return columnValue;
	}

	public Long getResultSetCount() {
		return resultSetCounter;
	}

	public final JSONObject ResultSet2JSONString(ResultSet resultSet, boolean isAnalyticsQuery)
			throws JSONException, SQLException {
		return ResultSet2JSONObject(resultSet, isAnalyticsQuery);
	}

	public final String Object2JSONString(Object o) {
		return null;
	}

	/**
	 * str is spliced in verbatim, so it must already be JSON text for the data part.
	 */
	public final String String2JSONString(String str) {
		return "{result:'success',data:" + str + "}";
	}

	/**
	 * Returns a new empty array on each call, unrelated to errors gathered by a conversion.
	 */
	public JSONArray getErrors() {
		return new JSONArray();
	}

	/**
	 * Null input gives null; text that parses to something other than an array throws
	 * ClassCastException, and malformed text throws ParseException.
	 */
	public final JSONArray parseStringToJsonArray(String jsonString) throws Exception {
		if (jsonString == null) {
			return null;
		}
		JSONParser parser = new JSONParser();
		return (JSONArray) parser.parse(jsonString);

	}

	/**
	 * Same contract as the array variant, but for a top-level object.
	 */
	public final JSONObject parseStringToJsonObject(String jsonString) throws Exception {
		if (jsonString == null) {
			return null;
		}
		JSONParser parser = new JSONParser();
		return (JSONObject) parser.parse(jsonString);

	}

	public JSONObject updateJsonWithResult(JSONObject dataSourceInfoAndQueryObject, ResultSet resultSet,
			boolean createResultList, ArrayList<String> resultList, boolean isAnalyticsQuery) throws Exception {
		// Delegates with updateRunResult false, so rows always go to runJson rather than a single
		// count; createResultList and resultList are not consulted.
		updateRunResultOrRunJsonIntempDebug(dataSourceInfoAndQueryObject, resultSet, false, isAnalyticsQuery);
		return dataSourceInfoAndQueryObject;
	}

	public JSONObject updateJsonWithResult(JSONObject tempDebug, JSONArray resultsArray, boolean createResultList,
			ArrayList<String> resultList) throws Exception {
		// A plain value is written as runResult only when updateRunResult is "1" and the export
		// option is not JSN.
		boolean isUpdateRunResult = "1".equals(String.valueOf(tempDebug.get("updateRunResult"))) && !(isExportJsonRule(tempDebug));
		// A non-numeric resultLimit throws NumberFormatException here, before any update.
		int resultLimit = tempDebug.get("resultLimit") != null ? Integer.parseInt(String.valueOf(tempDebug.get("resultLimit"))) : 200000;

		if (createResultList) {
			int count = 0;
			long startTime = System.currentTimeMillis();

			for (Object result : resultsArray) {
				JSONObject jsonObj = (JSONObject) result;
				// Takes whichever key the row's hash map yields first, so this is only
				// well-defined for single-column rows.
				String keyStr = (String) jsonObj.keySet().toArray()[0];

				if (tempDebug.get("SAWSDataType") != null
						&& "INT".equalsIgnoreCase(tempDebug.get("SAWSDataType").toString())) {
					resultList.add(String.valueOf(jsonObj.get(keyStr)));
				} else {
					// Non-INT values are wrapped in single quotes, e.g. abc becomes 'abc'; INT
					// values are added bare.
					resultList.add("\'" + String.valueOf(jsonObj.get(keyStr)) + "\'");
				}
				count++;
			}
			long endTime = System.currentTimeMillis();
			float executionTime = (endTime - startTime) / 1000;
			tempDebug.put("runResult", count);
		} else if (resultsArray != null && resultsArray.size() > 0) {
			if (isUpdateRunResult) {
				JSONObject json = (JSONObject) resultsArray.get(0);
				String keyStr = (String) json.keySet().toArray()[0];
				// The first row's single value becomes the run result, as for a count query.
				tempDebug.put("runResult", String.valueOf(json.get(keyStr)));
			} else {
				JSONObject newRunJson = new JSONObject();
				newRunJson.put("results", resultsArray);
				// Uses the counter when an earlier conversion saw more rows than the array holds,
				// e.g. 250000 counted with 200000 kept gives 250000.
				Long resultSize = resultSetCounter != 0 && resultSetCounter > resultsArray.size() ? resultSetCounter
						: Long.valueOf(resultsArray.size());

				newRunJson.put("resultCount", resultSize);
				newRunJson.put("errors", new JSONArray());
				tempDebug.put("runJson", newRunJson.toString());
				tempDebug.put("runResult", resultsArray.size());
			}
		}
		// runStatus is set on every path, including when resultsArray is null or empty.
		tempDebug.put("runStatus", "0");
		return tempDebug;
	}

	public String getLimitedJSONResult(int limit, JSONArray resultsArray) {

		JSONArray limitedJSON = new JSONArray();
		// Null or empty input, or a limit of 0 or less, gives "[]".
		int resultLength = resultsArray != null && !resultsArray.isEmpty() ? resultsArray.size() : 0;
		for (int i = 0; i < resultLength && i < limit; i++) {
			limitedJSON.add(resultsArray.get(i));
		}
		return limitedJSON.toJSONString();
	}

	private boolean isExportJsonRule(JSONObject dataSourceInfoAndQueryObject) {
		return dataSourceInfoAndQueryObject.get("sawsExportOption") != null
				&& "JSN".equalsIgnoreCase(String.valueOf(dataSourceInfoAndQueryObject.get("sawsExportOption")));
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject updateJsonWithResult(JSONObject dataSourceInfoAndQueryObject, int[] updatedRowCount) throws Exception {
		// The per-statement counts are not recorded; runResult is stored as null.
		dataSourceInfoAndQueryObject.put("runResult", null);
		dataSourceInfoAndQueryObject.put("runStatus", "0");
		return dataSourceInfoAndQueryObject;
	}

	@SuppressWarnings("unchecked")
	public JSONObject updateJsonWithResult(JSONObject dataSourceInfoAndQueryObject, int updatedRowCount)
			throws Exception {
		dataSourceInfoAndQueryObject.put("runResult", updatedRowCount);
		dataSourceInfoAndQueryObject.put("runStatus", "0");
		return dataSourceInfoAndQueryObject;
	}

	public void updateRunResultOrRunJsonIntempDebug(JSONObject tempDebug, ResultSet resultSet, boolean updateRunResult,
			boolean isAnalyticsQuery) throws Exception {

		// The override persists on this instance and caps later conversions too.
		this.maxResultToJsonLimit = tempDebug.get("maxResultToJsonLimit") != null
				? Long.valueOf(tempDebug.get("maxResultToJsonLimit").toString())
				: this.maxResultToJsonLimit;
		// Advancing here puts the cursor on the first row, which the do-while converters read
		// before calling next().
		boolean isResultSetEmpty = resultSet == null || !resultSet.next();

		// Analytics queries proceed even with no rows so the typed column list still reaches
		// runJson.
		if ((resultSet != null && !isResultSetEmpty) || (resultSet != null && isAnalyticsQuery)) {
			if (updateRunResult) {
				// Count queries read the first column of the first row, and 0 when there are no
				// rows.
				Long count = isResultSetEmpty ? 0L : resultSet.getLong(1);
				tempDebug.put("runResult", count);
			} else {
				JSONObject runJson = ResultSet2JSONString(resultSet, isAnalyticsQuery);
				if (isResultSetEmpty) { // an empty result keeps its columns, without a row of empty values
					((JSONArray) runJson.get("results")).clear();
					runJson.put("resultCount", resultSetCounter = 0L);
				}
				tempDebug.put("runJson", runJson);
				// The counter after conversion, including rows past the cap.
				tempDebug.put("runResult", getResultSetCount());
			}
		} else {
			logger.info("No Data Found: " + tempDebug.toJSONString());
		}
		tempDebug.put("runStatus", "0");
	}

	public void updateRunResultOrRunJsonForMasterSalve(JSONObject tempDebug, ResultSet resultSet,
			boolean updateRunResult, ArrayList<String> resultList) throws Exception {
		convetResultSetToList(tempDebug, resultSet, updateRunResult, resultList);
		tempDebug.put("runStatus", "0");
	}

	@SuppressWarnings("unchecked")
	public void convetResultSetToList(JSONObject tempDebug, ResultSet resultSet, boolean updateRunResult,
			ArrayList<String> resultList) throws Exception {
		int count = 0;
		long startTime = System.currentTimeMillis();
		// Starts from the cursor's current position and reads only column 1; a null result set
		// gives a count of 0.
		while (resultSet != null && resultSet.next()) {
			if (tempDebug.get("SAWSDataType") != null
					&& "INT".equalsIgnoreCase(tempDebug.get("SAWSDataType").toString())) {
				resultList.add(resultSet.getString(1));
			} else {
				resultList.add("\'" + resultSet.getString(1) + "\'");
			}
			count++;
		}
		long endTime = System.currentTimeMillis();
		float executionTime = (endTime - startTime) / 1000;
		tempDebug.put("runResult", count);
	}

	@SuppressWarnings("unchecked")
	public void creatJsonForMasterSlave(JSONObject tempDebug, ResultSet resultSet, boolean updateRunResult,
			ArrayList<String> resultList) throws Exception {
		// With updateRunResult true nothing is written, not even runStatus.
		if (!updateRunResult) {
			// first() rewinds to the first row, so this needs a scrollable result set; per JDBC a
			// forward-only one throws SQLException.
			boolean isResultSetEmpty = !resultSet.first();
			JSONObject runJson = ResultSet2JSONString(resultSet, false);
			if (isResultSetEmpty) { // an empty result keeps its columns, without a row of empty values
				((JSONArray) runJson.get("results")).clear();
				runJson.put("resultCount", resultSetCounter = 0L);
			}
			tempDebug.put("runJson", runJson);
			tempDebug.put("runStatus", "0");
		}
	}

	public JSONArray getAsJsonArry(String jsonString, String arrayAttr) {
		JSONArray sampleJsonArray = new JSONArray();
		try {
			JSONParser parser = new JSONParser();
			JSONObject parsedJson = (JSONObject) parser.parse(jsonString);
			// A missing key returns null; unparseable text or a non-array value leaves the empty
			// array, since the cast fails before assignment.
			sampleJsonArray = (JSONArray) parsedJson.get(arrayAttr);
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return sampleJsonArray;
	}

	@SuppressWarnings("unchecked")
	public JSONObject limitRunJsonObject(JSONObject queryResultObj, int resultLimit) {
		try {
			JSONObject limitJson = new JSONObject();
			// String.valueOf also accepts a runJson stored as a JSONObject, whose toString is its
			// JSON text.
			String runJsonStr = String.valueOf(queryResultObj.get("runJson"));
			if (!Util.isNullOrEmpty(runJsonStr)) {
				JSONObject runJson = parseStringToJsonObject(runJsonStr);

				if (runJson != null && !runJson.isEmpty()) {
					JSONObject newRunJson = new JSONObject();
					JSONArray results = (JSONArray) runJson.get("results");
					JSONArray limitedResult = new JSONArray();
					int resultsLength = results.size();
					Set<String> keys = queryResultObj.keySet();
					// Every other entry is copied as is; only runJson is rebuilt.
					for (String key : keys) {
						if (!"runJson".equalsIgnoreCase(key)) {
							limitJson.put(key, queryResultObj.get(key));
						}
					}
					// Rows past resultLimit are dropped and each kept row is reordered into column
					// order.
					for (int i = 0; i < resultsLength && i < resultLimit; i++) {
						limitedResult.add(getOrderedObject(results.get(i)));
					}
					newRunJson.put("results", limitedResult);
					// Keeps the larger counter from the last conversion so the count reflects rows
					// beyond the trimmed list.
					Long resultSize = resultSetCounter != 0 && resultSetCounter > resultsLength ? resultSetCounter
							: Long.valueOf(resultsLength);

					newRunJson.put("resultCount", resultSize);
					newRunJson.put("errors", runJson.get("errors"));
					// runJson is stored back as a string, matching how updateJsonWithResult writes
					// it.
					limitJson.put("runJson", newRunJson.toString());

					return limitJson;
				} else {
					return queryResultObj;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, such as a runJson without results, returns the input unchanged.
		return queryResultObj;
	}

	public static String compressJsonFile(String jsonFilePath) {
		// Trims the path before adding .gz, e.g. " out.json " gives "out.json.gz"; the source path
		// is passed untrimmed.
		String gzFilePath = jsonFilePath.trim().concat(".gz");
		GzipUtil.convertJsonToGz(jsonFilePath, gzFilePath);
		return gzFilePath;
	}

	private List<String> getJsonObjectKeysList(JSONObject jsonObj) {
		List<String> keys = new ArrayList<String>();
		if (jsonObj != null && !jsonObj.isEmpty()) {
			keys.addAll(jsonObj.keySet());
		}
		return keys;
	}

	@SuppressWarnings("unchecked")
	private LinkedHashMap getOrderedObject(Object unOrderedJson) {
		LinkedHashMap orderedMap = new LinkedHashMap();
		JSONObject jsonObj = (JSONObject) unOrderedJson;
		// The key list from the last non-analytics conversion wins; with none, the row's own keys
		// are used in hash order.
		List<String> orderdKeys = this.orderedKeysList != null && !this.orderedKeysList.isEmpty() ? this.orderedKeysList
				: getJsonObjectKeysList((JSONObject) unOrderedJson);
		for (String key : orderdKeys) {
			// the row's keys may have been lowercased
			String rowKey = jsonObj.containsKey(key) ? key : key.toLowerCase();
			// e.g. label OrderId is found as orderid; when neither form exists the lowercase key
			// is written with a null value.
			orderedMap.put(rowKey, jsonObj.get(rowKey));
		}
		return orderedMap;
	}

	public JSONArray limitRunJson(JSONArray resultsArray) {
		JSONArray limitedRunJsonArray = new JSONArray();
		for (Object result : resultsArray) {
			JSONObject resultJson = (JSONObject) result;
			// A missing resultLimit defaults to 200000 rows per entry.
			int resultLimit = resultJson.get("resultLimit") != null
					? Integer.parseInt(String.valueOf(resultJson.get("resultLimit")))
					: 200000;
			// Trimming applies only when updateRunResult is present and not "1"; count results
			// pass through untouched.
			boolean isRunJsonUpdated = resultJson.get("updateRunResult") != null
					&& !"1".equalsIgnoreCase(String.valueOf(resultJson.get("updateRunResult")));

			if (isRunJsonUpdated) {
				limitedRunJsonArray.add(limitRunJsonObject(resultJson, resultLimit));
			} else {
				limitedRunJsonArray.add(resultJson);
			}
		}
		return limitedRunJsonArray;
	}

	public List<String> getOrderedKeysList() {
		return orderedKeysList;
	}

	public void setOrderedKeysList(List<String> orderedKeysList) {
		this.orderedKeysList = orderedKeysList;
	}

	@SuppressWarnings("unchecked")
	public JSONObject getDVTTDQueryJson(String queryString) throws Exception {
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(queryString);
		JSONArray geodata = (JSONArray) obj.get("rowset");
		// Returns the first element of the rowset array; a missing rowset throws
		// NullPointerException and an empty one IndexOutOfBoundsException.
		JSONObject sapQuery = (JSONObject) geodata.get(0);
		return sapQuery;
	}

	public static JSONObject parseToJsonObject(String jsonString) throws ParseException {
		JSONObject parsedJSONObject = null;
		if (Util.isNotNullOrEmpty(jsonString)) {
			JSONParser parser = new JSONParser();
			try {
				Object parsedJson = parser.parse(jsonString);
				// Handles double-encoded JSON: when the text parses to a string, that string is
				// parsed again, so a quoted {\"a\":1} gives {"a":1}. A top-level array yields
				// null, and parse failures are printed and also give null.
				if (parsedJson instanceof String) {
					parsedJSONObject = (JSONObject) parser.parse((String) parsedJson);
				} else if (parsedJson instanceof JSONObject) {
					parsedJSONObject = (JSONObject) parsedJson;
				}
				return parsedJSONObject;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * This method parses the object from string.
	 * Check if it is JSON object then it returns JSON object.
	 * Otherwise check if it is JSON array then it returns JSON array.
	 * Return null by default as it is not parsable. 
	 * 
	 * @param jsonString
	 * @return
	 * @throws ParseException
	 */
	public static Object parseToJson(String jsonString) throws ParseException {
		Object parsedObject = null;
		try {
			// An object is tried first, then an array; if both fail the result is null.
			parsedObject = parseToJsonObject(jsonString);
			if (parsedObject == null) {
				parsedObject = parseToJsonArray(jsonString);
			}
		} catch (Exception e) {
			logger.error("Error while parsing jsonString to Json. Error :", e.getMessage());
			e.printStackTrace();
		}
		return parsedObject;
	}

	public static Object parseToJsonOrReturn(String jsonString) throws ParseException {
		Object parsedObject = null;
		try {
			parsedObject = parseToJsonObject(jsonString);
			if (parsedObject == null) {
				parsedObject = parseToJsonArray(jsonString);
			}
		} catch (Exception e) {
			logger.error("Error while parsing jsonString to Json. Error :", e.getMessage());
			e.printStackTrace();
		}
		// Unparseable text is returned as the original string.
		return parsedObject == null ? jsonString : parsedObject;
	}

	/**
	 * This method gets the object type and convert object to string using the extends of the object.
	 * 
	 * @param jsonContent
	 * @return
	 */
	public static String getJsonString(Object jsonContent) {
		String jsonString = null;
		try {
			if (jsonContent instanceof JSONObject) {
				jsonString = ((JSONObject) jsonContent).toJSONString();
			} else if (jsonContent instanceof JSONArray) {
				jsonString = ((JSONArray) jsonContent).toJSONString();
			} else {
				// Other values go through String.valueOf, so null becomes the text "null".
				jsonString = String.valueOf(jsonContent);
			}
		} catch (Exception e) {
			logger.error("Error while parsing object to string. Error :", e.getMessage());
			e.printStackTrace();
		}
		return jsonString;
	}

	public static JSONArray parseToJsonArray(String jsonString) throws ParseException {
		if (Util.isNotNullOrEmpty(jsonString)) {
			JSONParser parser = new JSONParser();
			try {
				// A valid JSON object throws ClassCastException here, which is caught, so null is
				// returned.
				JSONArray parsedJson = (JSONArray) parser.parse(jsonString);
				return parsedJson;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Affects later non-analytics row conversions only; analytics rows always keep label case.
	 */
	public Boolean setkeyToLowercase(Boolean val) {
		this.keyToLowercase = val;
		return val;
	}
	
  /**
   * Converts a Map<String, Object> to a JSON string using Gson.
   *
   * @param map The input map.
   * @return The JSON string representation of the map.
   */
  public static String mapToJsonString(Map<String, Object> map) {
      if (map == null) {
          throw new IllegalArgumentException("Map cannot be null");
      }
      Gson gson = new Gson();
      return gson.toJson(map); // Direct Map to JSON conversion
  }
  
  public static Object getSafe(JSONObject json, String key, Object defaultValue) {
	    // The key's value is returned even when it is null; the default applies only when json is
	    // null or the key is absent.
	    return (json != null && json.containsKey(key)) ? json.get(key) : defaultValue;
	}
  
  public static JSONObject getSafeJsonObject(JSONObject json, String key) {
	    return (JSONObject) getSafe(json, key, null);
	}
  public static JSONArray getSafeJsonArray(JSONObject json, String key) {
	    // An absent key gives a new empty array; a present non-array value throws
	    // ClassCastException.
	    return (JSONArray) getSafe(json, key, new JSONArray());
	}
}
