/*
 * Runs a batch of analytics SQL queries against one configured data source and reports the outcome
 * to a browser over a websocket. executeQueries reads the request JSON and hands each query to
 * submitQueries, which wraps it in a QueryExecutor on a fixed thread pool; processQueryResults
 * then waits on the futures in submission order. writeQueryResultsToOutputFiles turns the
 * analytics result into a sample-records file and a column profile file under
 * ./data_analysis/<query id>/, and records the count query's total. On a cloud gateway those files
 * are gzipped and uploaded to S3 through a pre-signed POST, and every run ends with one call to
 * ConnectionManager.sendWebsocketMessageWithRetry.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.DefaultDatatypeMap;
import com.tordetro.util.FileUtil;
import com.tordetro.util.GzipUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.MultipartFileUploader;
import com.tordetro.util.Util;
import com.tordetro.websocket.ConnectionManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring bean; the injected dataSourceFactory is handed to every QueryExecutor that submitQueries
 * creates.
 */
@Service
@Component
public class AnalyticsQueryExecutorService
{
	private static final CustomLogger logger = CustomLogger
		.getLogger(AnalyticsQueryExecutorService.class);

	@Autowired
	private DataSourceFactory dataSourceFactory;

	/**
	 * Entry point for one request: on success it sends the file locations and counts, and on any
	 * exception it sends a status 500 message instead, so the browser always gets a reply.
	 */
	@SuppressWarnings("unchecked")
	public void executeQueries(JSONObject queriesMetadata, LogFormat logFormat)
	{
		logger.info(logFormat.getFormattedLog(), "Executing analytics query");
		JSONObject websocketMessage = new JSONObject();
		// These are declared outside the try so the catch block can echo them back; fields not yet
		// read when a failure happens are sent as "" or 0.
		String queryId = "";
		String queryText = "";
		String browserConnectionId = "";
		// Any value other than "false" (case-insensitive) is treated as a cloud gateway, both here
		// and in the later checks.
		String isCloudSAWS = FileUtil.getPropertyWithDefault("is.cloud.saws", "false");
		int retryCount = 0;
		String authToken = "";
		String sourceId = "";
		String analysisId = "";
		String questionText = "";
		String verbose = "";
		String refNodeId = "";
		try
		{
			JSONObject connectionInfo = (JSONObject) queriesMetadata.get("connection_config");
			authToken = queriesMetadata.containsKey("auth_token") ? String.valueOf(queriesMetadata.get("auth_token")) : "";
			// A non-numeric retry_count throws NumberFormatException, which takes the error path.
			retryCount = queriesMetadata.containsKey("retry_count") ? Integer.parseInt(String.valueOf(queriesMetadata.get("retry_count"))) : 0;
			JSONArray queriesList = (JSONArray) queriesMetadata.get("queries");
			// String.valueOf turns a missing key into the string "null" rather than null, so these
			// values are never null.
			String executionId = String.valueOf(queriesMetadata.get("execution_id"));
			queryId = String.valueOf(queriesMetadata.get("query_id"));
			queryText = String.valueOf(queriesMetadata.get("query_text"));
			questionText = String.valueOf(queriesMetadata.get("question_text"));
			String sawsId = String.valueOf(queriesMetadata.get("saws_id"));
			browserConnectionId = String.valueOf(queriesMetadata.get("browser_connection_id"));
			JSONObject S3PreSignedURLInfo = (JSONObject) queriesMetadata.get("s3_pre_signed_post_url");
			sourceId = String.valueOf(queriesMetadata.get("source_id"));
			analysisId = String.valueOf(queriesMetadata.get("analysis_id"));
			verbose = String.valueOf(queriesMetadata.get("verbose"));
			refNodeId = Util.isNotNullOrEmpty(String.valueOf(queriesMetadata.get("ref_node_id"))) ? String.valueOf(queriesMetadata.get("ref_node_id")) : "";
			String accountId = String.valueOf(queriesMetadata.get("account_id"));
			String baseFilePath = "./data_analysis/" + queryId + "/";
			// queryId must resolve to a strict subdirectory of the absolute base: "q1" gives
			// base/q1 and passes, "../x" normalizes outside the base and "." equals the base, and
			// both are rejected before any file is written.
			Path analysisBaseDir = Paths.get("./data_analysis/").toAbsolutePath().normalize();
			Path queryDir = analysisBaseDir.resolve(queryId).normalize();
			if (!queryDir.startsWith(analysisBaseDir) || queryDir.equals(analysisBaseDir))
			{
				throw new IllegalArgumentException("Invalid query id: " + queryId);
			}

			String isCdataSrc = String.valueOf(queriesMetadata.get("is_cdata_src"));
			String sourceType = String.valueOf(queriesMetadata.get("source_type"));
			String verboseS3Url = String.valueOf(queriesMetadata.get("verbose_s3_url"));


			// result_limit is required: if it is missing, "null" fails Integer.valueOf and the
			// whole request reports 500.
			Integer resultLimit = Integer.valueOf(String.valueOf(queriesMetadata.get("result_limit")));
			JSONObject datatypeMap = new JSONObject();
			if (queriesMetadata.get("datatype_map") != null)
			{
				datatypeMap = (JSONObject) queriesMetadata.get("datatype_map");
			}
			else
			{
				logger.debug(logFormat.getFormattedLog(), "Datatype Map is Null. Setting Default Datatype Map");
				datatypeMap = DefaultDatatypeMap.getDatatypeMap();
			}

			// All queries are submitted before any result is awaited, so they run concurrently up
			// to the pool size; a failure in any one of them aborts the batch.
			List<Future<JSONObject>> queryResults = submitQueries(isCdataSrc, sourceType, connectionInfo, queriesList, queryId, logFormat);

			JSONArray queriesResultsJSON = processQueryResults(queryResults, logFormat);

			Map<String, String> outputFilesMetadata = writeQueryResultsToOutputFiles(queriesResultsJSON, baseFilePath, isCloudSAWS, resultLimit, datatypeMap, logFormat);

			// On-prem keeps the relative local paths in outputFilesMetadata; cloud replaces them
			// with S3 object keys.
			if("false".equalsIgnoreCase(isCloudSAWS))
			{
				logger.info(logFormat.getFormattedLog(), "On-Prem Gateway : Storing output files in local file system");

			}
			else
			{
				logger.info(logFormat.getFormattedLog(), "Cloud Gateway : Uploading output files to S3");
				outputFilesMetadata = uploadFilesToS3(S3PreSignedURLInfo, outputFilesMetadata, logFormat);
			}

			 websocketMessage = prepareWebsocketMessage(outputFilesMetadata, isCloudSAWS, browserConnectionId, sawsId, queryId, queryText, questionText, retryCount, authToken, sourceId, analysisId, verbose, refNodeId, verboseS3Url, logFormat);
		}
		catch (Exception e)
		{
			// The error message carries status 500 and the exception text, plus whatever request
			// fields had been read before the failure.
			logger.error(logFormat.getFormattedLog(), "Error while executing analytics queries. Error = ", e);
			JSONObject message = new JSONObject();
			message.put("status_code", 500);
			message.put("error_message", e.getMessage());
			message.put("query_id", queryId);
			message.put("query_text", queryText);
			message.put("browser_connection_id", browserConnectionId);
			message.put("is_cloud_saws", isCloudSAWS);
			message.put("retry_count", retryCount);
			message.put("auth_token", authToken);
			message.put("source_id", sourceId);
			message.put("analysis_id", analysisId);
			message.put("question_text", questionText);
			message.put("verbose", verbose);
			message.put("ref_node_id", refNodeId);
			websocketMessage = buildWebsocketPayload(message);
		}
		ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
	}

	/**
	 * Builds one task per query and returns the futures in the same order as queriesList; it does
	 * not wait for any of them.
	 */
	@SuppressWarnings("unchecked")
	private List<Future<JSONObject>> submitQueries(String isCdataSrc, String sourceType, JSONObject connectionInfo,
		JSONArray queriesList, String queryId, LogFormat logFormat)
	{
		List<Future<JSONObject>> queryResults = new ArrayList<Future<JSONObject>>();
		// The property caps how many queries run at once; with the default of 10, an eleventh
		// query waits for a free thread.
		Integer poolSize = Integer.parseInt(FileUtil.getPropertyWithDefault("max.database.connection.allowed", "10"));
		ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
		try
		{
			for (Object query : queriesList)
			{
				try
				{
					JSONObject queryObj = (JSONObject) query;
					// Each task gets its own copy of the connection settings, so the per-query
					// keys below neither leak between queries nor change connectionInfo.
					JSONObject newConnection = new JSONObject();
					newConnection.putAll(connectionInfo);
					newConnection.put("runQuery", String.valueOf(queryObj.get("query_sql")));
					newConnection.put("query_metadata", queryObj.toJSONString());
					newConnection.put("queryType", "ANL");
					newConnection.put("source_type", sourceType);
					newConnection.put("is_cdata_src", isCdataSrc);
					newConnection.put("is_analytics_query", "true");
					newConnection.put("query_id", queryId);

					Callable<JSONObject> queryExecutor = new QueryExecutor(dataSourceFactory, newConnection, false, logFormat);
					Future<JSONObject> futureResult = executorService.submit(queryExecutor);
					queryResults.add(futureResult);
				}
				catch (Exception e)
				{
					logger.error(logFormat.getFormattedLog(), "Error", e);
					// Rethrown so executeQueries sends the 500 message; a non-object entry in
					// queriesList fails the cast above and lands here.
					throw e;
				}
			}
		}
		finally
		{
			// Already submitted queries still run; the pool's threads end once they finish
			executorService.shutdown();
		}
		return queryResults;
	}

	/**
	 * Blocks on each future in turn. Null or empty results are dropped, and a task that threw
	 * makes get() raise ExecutionException, which fails the whole batch.
	 */
	private JSONArray processQueryResults(List<Future<JSONObject>> queryResults, LogFormat logFormat) throws Exception
	{
		JSONArray queriesJSONResults = new JSONArray();
		for (Future<JSONObject> queryResult : queryResults)
		{
			try
			{
				if (queryResult.get() != null && !queryResult.get().isEmpty())
					queriesJSONResults.add(queryResult.get());
			}
			catch (Exception e)
			{
				logger.error(logFormat.getFormattedLog(), "Error:", e);
				throw e;
			}
		}
		return queriesJSONResults;
	}

	/**
	 * Writes files for the analytics query and records the count query's total. It returns a map
	 * that may hold output_10k_json, profile_json, result_count and total_count, and each query
	 * type sets only its own keys.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> writeQueryResultsToOutputFiles(JSONArray queryResults, String baseFilePath, String isCloudSaws, Integer resultLimit, JSONObject datatypeMap, LogFormat logFormat)
	{
		int resultCount;
		Map<String, String> filesMetadata = new HashMap<String, String>();
		String outputFilePath10kJson = baseFilePath + "output_10k.json";
		String outputFilePathProfileJson = baseFilePath + "profile.json";
		int totalCount = 0;
		for (Object result : queryResults)
		{
			try
			{
				JSONObject resultJSON = (JSONObject) result;
						String runJsonStr = null;
						// Check if runStatus is non-error
						if (!"-1".equalsIgnoreCase(String.valueOf(resultJSON.get("runStatus"))))
						{
							runJsonStr = String.valueOf(resultJSON.get("runJson"));
						}
						else
						{
							runJsonStr = getErrorResponse(runJsonStr, resultJSON, logFormat);
						}
						// Fall back to an error response if runJson is null
						if (runJsonStr == null || runJsonStr.equalsIgnoreCase("null"))
						{
							runJsonStr = getErrorResponse(runJsonStr, resultJSON, logFormat);
						}
						// query_metadata is parsed from the string form that submitQueries stored,
						// and query_type decides which branch handles this result.
						JSONObject query_metadata = JsonUtil.parseToJsonObject(String.valueOf(resultJSON.get("query_metadata")));
						String outputFormate = String.valueOf(query_metadata.get("output_formate"));
						String queryType = String.valueOf(query_metadata.get("query_type"));
						Integer seqId = Integer.valueOf(String.valueOf(query_metadata.get("seq_id")));
						if ("analytics_query".equalsIgnoreCase(queryType))
						{

							JSONObject runJson = JsonUtil.parseToJsonObject(runJsonStr);
							// An error payload from getErrorResponse has no resultCount, so it
							// yields 0, a single {"error": ...} row and an empty keysOrder, which
							// produces a profile with no columns.
							resultCount = runJson.get("resultCount") != null
								? Integer.valueOf(
									String.valueOf(runJson.get("resultCount")))
								: 0;
							filesMetadata.put("result_count", String.valueOf(resultCount));
							JSONArray resultsJsonArray = (JSONArray) runJson.get("results");
							String textToWrite = resultsJsonArray.toJSONString();
							// On-prem only the sample records are encrypted; the profile file is
							// always written as plain JSON.
							if ("false".equalsIgnoreCase(isCloudSaws))
							{
								textToWrite = CryptographicUtil.encrypt(textToWrite);
							}
							FileUtil.writeToFileIfNotExists(outputFilePath10kJson, textToWrite);
							filesMetadata.put("output_10k_json", outputFilePath10kJson);
							JSONObject profileJSON = createProfileJSON((JSONArray) runJson.get("keysOrder"), resultsJsonArray, datatypeMap, logFormat);
							FileUtil.writeJsonToFile(outputFilePathProfileJson, profileJSON);
							filesMetadata.put("profile_json", outputFilePathProfileJson);
						}
						else if ("count_query".equalsIgnoreCase(queryType))
						{
							// Stays 0 when the count result can't be read, because
							// getCountFromJsonString returns 0 on any failure.
							totalCount = getCountFromJsonString(runJsonStr, logFormat);
							filesMetadata.put("total_count", String.valueOf(totalCount));
						}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return filesMetadata;
	}

	/**
	 * Rewrites each column's colType to its custom id in place on the input objects and returns a
	 * new array that holds those same objects.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray mapColumnTypeIds(JSONArray columnTypeJsonArray, JSONObject datatypeMap)
	{
		JSONArray customColumnTypeJsonArray = new JSONArray();
		columnTypeJsonArray.forEach(colObject ->
		{
			JSONObject colJson = (JSONObject) colObject;
			String colType = String.valueOf(colJson.get("colType"));
			String customColType = mapToCustomColumnTypeIds(colType, datatypeMap);
			colJson.replace("colType", customColType);
			customColumnTypeJsonArray.add(colJson);
		});
		return customColumnTypeJsonArray;
	}

	/**
	 * Matching is case-insensitive on the database type: "varchar" is looked up as "VARCHAR", and
	 * a type absent from the map (or a null map) falls back to "STR".
	 */
	private static String mapToCustomColumnTypeIds(String resultSetColumnType, JSONObject datatypeMap)
	{
		String colTypeId = "STR";
		resultSetColumnType = resultSetColumnType.toUpperCase();
		if (datatypeMap != null && datatypeMap.containsKey(resultSetColumnType))
		{
			colTypeId = (String) datatypeMap.get(resultSetColumnType);
		}
		return colTypeId;
	}

	/**
	 * Maps a custom type id to its display name, and unknown ids read as "String". Callers pass
	 * String.valueOf output, so the switch never gets null.
	 */
	private static String getColumnTypeByColumnTypeId(String colTypeId)
	{
		String colType = null;
		switch (colTypeId)
		{
		case "NUM":
			colType = "Integer";
			break;
		case "STR":
			colType = "String";
			break;
		case "DEC":
			colType = "Decimal";
			break;
		case "DTM":
			colType = "Datetime";
			break;
		case "DTE":
			colType = "Date";
			break;
		case "TIM":
			colType = "Time";
			break;
		case "BOL":
			colType = "Boolean";
			break;
		case "BLB":
			colType = "Blob";
			break;
		default:
			colType = "String";
			break;
		}
		return colType;
	}

	/**
	 * Projects each profile entry onto seq_id, name and data_type, keeping the column order of the
	 * profile array.
	 */
	@SuppressWarnings("unchecked")
	private JSONArray createColSeqArray(JSONArray profileJSONArray)
	{
		JSONArray colSeqArray = new JSONArray();
		for (int i = 0; i < profileJSONArray.size(); i++)
		{
			JSONObject profileObject = (JSONObject) profileJSONArray.get(i);
			JSONObject colSeq = new JSONObject();
			colSeq.put("seq_id", profileObject.get("COL_ID"));
			colSeq.put("name", profileObject.get("COL_NAME"));
			colSeq.put("data_type", profileObject.get("COL_DATA_TYPE_ID"));
			colSeqArray.add(colSeq);
		}
		return colSeqArray;
	}

	/**
	 * Produces {"col_seq": [...], "data": [...]} with one entry per column in keysOrder order.
	 * Errors from mapColumnTypeIds propagate, while errors inside the try are logged and give an
	 * empty object.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject createProfileJSON(JSONArray columnsMetadata, JSONArray resultsJSONArray, JSONObject datatypeMap, LogFormat logFormat)
	{
		JSONArray metadataWithCustomColumnTypeIds = mapColumnTypeIds(columnsMetadata, datatypeMap);
		JSONObject profileJsonFinal = new JSONObject();
		try
		{
			JSONArray profileJsonArray = new JSONArray();
			metadataWithCustomColumnTypeIds.forEach(colObject ->
			{
				JSONObject colJson = (JSONObject) colObject;
				profileJsonArray.add(generateSingleProfileJsonObject(colJson, logFormat));
			});
			profileJsonFinal.put("col_seq", createColSeqArray(profileJsonArray));
			profileJsonFinal.put("data", profileJsonArray);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error while creating Profile JSON. \nError = " + e.getLocalizedMessage());
		}
		return profileJsonFinal;
	}

	/**
	 * colId is read first, so a non-numeric colId leaves the returned object empty rather than
	 * partly filled.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject generateSingleProfileJsonObject(JSONObject colJson, LogFormat logFormat)
	{
		JSONObject profileJson = new JSONObject();
		try
		{
			int colId = Integer.valueOf(String.valueOf(colJson.get("colId")));
			String columnName = String.valueOf(colJson.get("colName"));
			String columnDataTypeId = String.valueOf(colJson.get("colType"));
			profileJson.put("COL_ID", colId);
			profileJson.put("COL_NAME", columnName);
			profileJson.put("COL_TITLE", columnName);
			profileJson.put("COL_DATA_TYPE_ID", columnDataTypeId);
			profileJson.put("COL_DATA_TYPE", getColumnTypeByColumnTypeId(columnDataTypeId));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error while creating Profile JSON Object. \nError = " + e.getLocalizedMessage());
		}
		return profileJson;
	}

	/**
	 * Expects results[0].count; for example {"results":[{"count":42}]} gives 42. Missing keys, an
	 * empty array or a non-numeric count are logged and give 0.
	 */
	private int getCountFromJsonString(String jsonString, LogFormat logFormat)
	{
		int totalCount = 0;
		try
		{
			JSONObject runJson = JsonUtil.parseToJsonObject(jsonString);
			JSONArray resultsJsonArray = (JSONArray) runJson.get("results");
			JSONObject countObject = (JSONObject) resultsJsonArray.get(0);
			totalCount = Integer.valueOf(String.valueOf(countObject.get("count")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error while getting count from JSON String. \n ERROR = " + e.getLocalizedMessage());
		}
		return totalCount;
	}

	/**
	 * status_code is 200 only when output_10k_json is present; it is absent when no analytics
	 * result was written, and it is set to null after a failed upload. Missing counts are sent as
	 * null.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject prepareWebsocketMessage(Map<String, String> filesMetadata, String isCloudSAWS,
		String browserConnectionId, String sawsId, String queryId, String queryText, String questionText, int retryCount, String authToken, String sourceId, String analysisId, String verbose,
		String refNodeId, String verboseS3Url, LogFormat logFormat)
	{
		JSONObject websocketMessage = new JSONObject();
		try
		{
			JSONObject message = new JSONObject();
			message.put("sample_records_json", filesMetadata.get("output_10k_json"));
			message.put("profile_json", filesMetadata.get("profile_json"));
			message.put("is_cloud_saws", isCloudSAWS);
			message.put("browser_connection_id", browserConnectionId);
			message.put("saws_id", sawsId);
			message.put("query_id", queryId);
			message.put("is_last_msg", true);
			message.put("status_code", filesMetadata.get("output_10k_json") != null ? 200 : 500);
			message.put("error_message", "");
			message.put("query_text", queryText);
			message.put("total_records", filesMetadata.get("result_count"));
			message.put("tbl_record_count", filesMetadata.get("total_count"));
			message.put("retry_count", retryCount);
			message.put("auth_token", authToken);
			message.put("source_id", sourceId);
			message.put("analysis_id", analysisId);
			message.put("question_text", questionText);
			message.put("verbose", verbose);
			message.put("ref_node_id", refNodeId);
			message.put("verbose_s3_url", verboseS3Url);
			websocketMessage = buildWebsocketPayload(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error while creating Websocket Message. \n Error = " + e.getLocalizedMessage());
		}
		return websocketMessage;
	}

	/**
	 * Wraps the message in the envelope that ConnectionManager sends, and is used for both the
	 * success and the error messages.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildWebsocketPayload(JSONObject message)
	{
		JSONObject websocketMessage = new JSONObject();
		websocketMessage.put("action", "sendMessage");
		websocketMessage.put("source", "tordetroConnector");
		websocketMessage.put("message", message);
		return websocketMessage;
	}

	/**
	 * Builds a results payload shaped like runJson from the result's runError; for example
	 * runError "timeout" gives {"results":[{"error":"timeout"}],"keysOrder":[]}. The incoming
	 * jsonString value is not used.
	 */
	@SuppressWarnings("unchecked")
	private String getErrorResponse(String jsonString, JSONObject resultJson, LogFormat logFormat)
	{
		logger.info(logFormat.getFormattedLog(), "loading error file table: ");
		JSONObject sampleDataJson = new JSONObject();
		JSONArray resultsArray = new JSONArray();
		JSONObject errorJSON = new JSONObject();
		errorJSON.put("error", String.valueOf(resultJson.get("runError")));
		resultsArray.add(errorJSON);
		sampleDataJson.put("results", resultsArray);
		sampleDataJson.put("keysOrder", new JSONArray());
		jsonString = sampleDataJson.toJSONString();
		return jsonString;
	}

	/**
	 * Keeps the folder part of the pre-signed key and appends the uploaded file's name: key
	 * "a/b/upload" with file ".../profile.json.gz" gives "a/b/profile.json.gz". On any error it
	 * returns "".
	 */
	private String getKeyFromPreSignedUrl(JSONObject s3PreSignedURL, String filePath, LogFormat logFormat)
	{
		String finalKey = "";
		try
		{
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");
			String key = String.valueOf(fields.get("key"));
			finalKey = key.substring(0, key.lastIndexOf("/") + 1).concat(fileName);
		}
		catch (Exception e)
		{
			logger.error(logFormat.getFormattedLog(), "Error while getting key from Presigned URL.\n Error = " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return finalKey;
	}

	/**
	 * The returned path is the trimmed input plus ".gz", and the compressed file is written beside
	 * the original.
	 */
	public static String compressJsonFile(String jsonFilePath)
	{
		String gzFilePath = jsonFilePath.trim().concat(".gz");
		GzipUtil.convertJsonToGz(jsonFilePath, gzFilePath);
		return gzFilePath;
	}

	private Map<String, String> uploadFilesToS3(JSONObject S3PreSignedURLInfo, Map<String, String> filesMetadata,
		LogFormat logFormat)
	{
		// The sorted copy uploads output_10k_json before profile_json and lets the loop replace
		// values in filesMetadata while iterating. Count entries are not file paths and are
		// skipped.
		Map<String, String> sortedFiles = new TreeMap<>(filesMetadata);
		try
		{
			for (Map.Entry<String, String> entry : sortedFiles.entrySet())
			{
				String key = entry.getKey();
				String outputFilePath = entry.getValue();
				if ("profile_json".equalsIgnoreCase(key) || "output_10k_json".equalsIgnoreCase(key))
				{
					String compressedFilePath = compressJsonFile(outputFilePath);
					// A null return from the uploader counts as a failure; the exception stops the
					// remaining uploads and goes to the catch below.
					if (MultipartFileUploader.uploadFileToS3(compressedFilePath, S3PreSignedURLInfo, logFormat) == null)
					{
						throw new Exception("Upload failed: " + compressedFilePath);
					}
					logger.info("File uploaded to S3. File Path :", compressedFilePath);
					// On success the local path is replaced by the S3 object key that is sent to
					// the browser.
					filesMetadata.replace(key, getKeyFromPreSignedUrl(S3PreSignedURLInfo, compressedFilePath, logFormat));
				}
			}
			return filesMetadata;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error while uploading files to S3. \n ERROR = " + e.getLocalizedMessage());
			// the files were not uploaded: the message reports the failure
			filesMetadata.replace("output_10k_json", null);
		}
		return filesMetadata;
	}

}
