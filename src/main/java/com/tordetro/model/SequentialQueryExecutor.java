/*
 * Runs a list of connection-info objects one after another on the thread calling run(), building a
 * fresh QueryExecutor for each entry and calling it directly. A failing query is logged, and the
 * loop moves on to the next entry. Each executor's result object is dropped once its call returns.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SequentialQueryExecutor implements Runnable {

	private static final CustomLogger logger = CustomLogger.getLogger(SequentialQueryExecutor.class);

	private DataSourceFactory dataSourceFactory;
	private JSONArray sequentialQueriesAndConnInfo;
	private String certType;
	private String postQueryResultURL;
	private LogFormat logFormat;

	public SequentialQueryExecutor(DataSourceFactory dataSourceFactory, ArrayList<String> resultList,
			boolean convertResultToList, JSONArray sequentialQueriesAndConnInfo, String certType, String postURL,
			LogFormat logFormat) {
		this.dataSourceFactory = dataSourceFactory;
		this.sequentialQueriesAndConnInfo = sequentialQueriesAndConnInfo;
		this.certType = certType;
		this.postQueryResultURL = postURL;
		this.logFormat = logFormat;
	}

	public void run() {
		logger.info("Sequential Execution Started ..............");
		for (int i = 0; i < sequentialQueriesAndConnInfo.size(); i++) {
			JSONObject sample = (JSONObject) sequentialQueriesAndConnInfo.get(i);
			// String.valueOf makes missing SAWSOperation or SAWSSequence log as "null".
			logger.info(String.valueOf(sample.get("SAWSOperation")) + " .............."
					+ String.valueOf(sample.get("SAWSSequence")));
			boolean convertResultToList = Boolean.FALSE;
			// isCataloging is false for every entry. A non-analytics failure comes back inside the
			// dropped result, so only analytics failures reach the catch below.
			QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory,
					(JSONObject) sequentialQueriesAndConnInfo.get(i), Boolean.FALSE, logFormat);
			try {
				queryExecutor.call();
			} catch (Exception e) {
				logger.error("Sequential query failed: ", e);
			}
		}
		logger.info("Sequential Execution Completed ..............");
	}
}
