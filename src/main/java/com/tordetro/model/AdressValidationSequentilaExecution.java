/*
 * Runs a list of query descriptors one after another on the calling thread, each through
 * QueryExecutor. For descriptors whose SAWSOperation is "WS", the "results" rows of the run and
 * the returned query JSON go to AddressValidationApi.validateAllAddresses. The update queries it
 * returns are then executed as a second, write-marked descriptor with SAWSOperation "BW". A
 * failure in one descriptor is logged and the loop moves on to the next.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AdressValidationSequentilaExecution implements Runnable {

	private static final CustomLogger logger = CustomLogger.getLogger(AdressValidationSequentilaExecution.class);

	private DataSourceFactory dataSourceFactory;

	private JSONArray sequentialQueriesAndConnInfo;

	private String certType;

	private String postQueryResultURL;

	LogFormat logFormat;

	public AdressValidationSequentilaExecution(DataSourceFactory dataSourceFactory, ArrayList<String> resultList,
			boolean convertResultToList, JSONArray sequentialQueriesAndConnInfo, String certType,
			String postQueryResultURL, LogFormat logFormat) {
		this.dataSourceFactory = dataSourceFactory;
		this.sequentialQueriesAndConnInfo = sequentialQueriesAndConnInfo;
		this.certType = certType;
		this.postQueryResultURL = postQueryResultURL;
		this.logFormat = logFormat;
	}

	@Override
	public void run() {

		logger.debug("Address Validation Execution Started ..............");
		for (int i = 0; i < sequentialQueriesAndConnInfo.size(); i++) {

			try {

				JSONObject sample = (JSONObject) sequentialQueriesAndConnInfo.get(i);

				boolean convertResultToList = false;

				// The flag is written on the descriptor object itself, which is the same object
				// passed to the first QueryExecutor below.
				if ("WS".equals(String.valueOf(sample.get("SAWSOperation")))) {
					sample.put("updateRunResult", 0);

				}

				// call() runs in this thread, so each descriptor finishes, including its batch
				// update, before the next one starts.
				JSONObject result = new QueryExecutor(dataSourceFactory, (JSONObject) sequentialQueriesAndConnInfo.get(i), false,
						logFormat).call();

				JSONParser geoGodeParser = new JSONParser();

				if ("WS".equals(String.valueOf(sample.get("SAWSOperation")))) {

					String jsonString = String.valueOf(result.get("runJson"));
					String queryJsonString = String.valueOf(result.get("queryJSON"));

					JSONObject queryJson = (JSONObject) geoGodeParser.parse(queryJsonString);

					JSONObject runJson = (JSONObject) geoGodeParser.parse(jsonString);

					JSONArray results = (JSONArray) runJson.get("results");

					String runQuery = String.valueOf(sample.get("runQuery"));

					AddressValidationApi geoCodingApi = new AddressValidationApi();

					JSONObject updateQueries = geoCodingApi.validateAllAddresses(results, queryJson);

					sample.put("queryJSON", updateQueries);

					sample.put("isWriteQuery", 1);

					String sampleJSonString = sample.toJSONString();

					// Serializing and reparsing yields a separate JSONObject, so the BW marker is
					// set only on the copy while the array's descriptor keeps WS (it does keep the
					// new queryJSON and isWriteQuery 1).
					JSONObject newJson = (JSONObject) geoGodeParser.parse(sampleJSonString);

					newJson.put("SAWSOperation", "BW");

					Long start = System.currentTimeMillis();
					new QueryExecutor(dataSourceFactory, (JSONObject) newJson, false, logFormat).call();
					Long end = System.currentTimeMillis();

					// Both figures are whole totals from integer division: 125000 ms logs as
					// "125sec 2 min".
					logger.debug(" Addr Val Batch Update Execution Time  " + ((end - start) / 1000)
							+ "sec " + (((end - start) / 60000)) + " min");

				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error: ", e);
			}
		}

		logger.debug("Address Validation Execution Completed ..............");
	}
}
