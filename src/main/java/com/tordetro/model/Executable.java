package com.tordetro.model;

import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.JsonUtil;

import java.sql.ResultSet;
import java.util.concurrent.ExecutorService;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base of the rules that run a list of catalog / query records ("dvttd") on their data sources.
 */
public abstract class Executable {

	private static final CustomLogger logger = CustomLogger.getLogger(Executable.class);

	protected ExecutorService executorService;

	protected DataSourceFactory dataSourceFactory;

	protected String certType;

	protected String postURL;

	protected LogFormat logFormat;

	private JSONArray dbInfoAndQueryList = new JSONArray();

	public Executable(ExecutorService executorService, DataSourceFactory dataSourceFactory, String certType,
			String postURL, LogFormat logFormat) {
		this.executorService = executorService;
		this.dataSourceFactory = dataSourceFactory;
		this.certType = certType;
		this.postURL = postURL;
		this.logFormat = logFormat;
	}

	public JSONArray getDbInfoAndQueryList() {
		return dbInfoAndQueryList;
	}

	public void execute() {
		for (Object dvttd : dbInfoAndQueryList) {
			try {
				executeCatalog((JSONObject) dvttd);
			} catch (Exception e) {
				logger.error("Execution failed: ", e.getMessage());
			}
		}
		executeDependents();
	}

	public abstract void executeDependents();

	/**
	 * Runs the catalog operation (isRef: 11 tables, 12 columns, 15 primary keys, 16 foreign keys) of the record on its
	 * data source, puts the result in the record and posts it.
	 */
	protected void executeCatalog(JSONObject dvttd) throws Exception {
		Long operation = Long.valueOf(String.valueOf(dvttd.get("isRef")));
		DataSource dataSource = dataSourceFactory.getDataSource(String.valueOf(dvttd.get("sourceType")), dvttd, true, logFormat);
		try {
			dataSource.connect();
			int op = operation.intValue();
			ResultSet resultSet = op == 11 ? dataSource.getTableCatalog()
					: op == 12 ? dataSource.getColumnCatalog()
					: op == 15 ? dataSource.getPrimaryKeyCatalog() : dataSource.getForeignKeyCatalog();
			new JsonUtil().updateJsonWithResult(dvttd, resultSet, false, null, false);
		} finally {
			dataSource.disconnect();
		}
		CatalogingRule.postQueryResults(postURL, certType, dvttd, operation.intValue());
	}
}
