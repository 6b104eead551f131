/*
 * Connects to Snowflake through the CData driver, either from a supplied connection string or from
 * fields loaded from the JSON source info. It runs asynchronous passthrough queries and merges
 * optional parameters last.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;

public class SnowflakeSource extends CDataDataSource {

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";


	public SnowflakeSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	public SnowflakeSource() {
		super(new LogFormat());
	}
	

	@Override
	public String getDriver() {
		return "cdata.jdbc.snowflake.SnowflakeDriver";
	}

	@Override
	public String getURL() {
		return "jdbc:snowflake:";
	}
	
	@Override
	public void connect() throws Exception {
		super.connect();
		/** Increase connection count */
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		if (Util.isNullOrEmpty(this.connectionString)) {
			props.setProperty("Url", url);
			props.setProperty("User", userName);
			props.setProperty("Password", password);
			props.setProperty("Database", Util.isNotNullOrEmpty(database) ? database : "SNOWFLAKE");
			props.setProperty("Warehouse", warehouse);
			props.setProperty("UseAsyncQuery", "true");
			props.setProperty("RoleName", Util.isNotNullOrEmpty(roleName) ? roleName : "PUBLIC");
			props.setProperty("AsyncQueryTimeout", "600");
			props.setProperty("Timeout", "600");
			
			props.setProperty("QueryPassthrough", "true");
			props.setProperty("MaxThreads", "20");
			// The clientId field supplies the Account property and is omitted when empty.
			if(Util.isNotNullOrEmpty(clientId)){
				props.setProperty("Account", clientId);
			}
			// Points the driver at the credentials file path held in credsFilePath.
			props.setProperty("CredentialsLocation", credsFilePath);

			// Optional parameters are merged after the fixed settings, just before the connection
			// is opened.
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(this.getURL(), props);
		} else {
			connection = DriverManager.getConnection(this.connectionString, props);
		}
	}


}
