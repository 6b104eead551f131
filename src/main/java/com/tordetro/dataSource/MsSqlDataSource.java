/*
 * Supplies the SQL Server driver name and builds its JDBC URL from parameters read at
 * initialization. initializeConnectionParameters sets the ping query and a dynamic-port flag.
 * getURL later uses that flag to choose between addressing a named instance and addressing host
 * and port. In both forms TLSv1.2 is requested and optional parameters are appended, while a
 * non-empty connection string is returned unchanged.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.Util;

import org.json.simple.JSONObject;

public class MsSqlDataSource extends DataSource {

	private static final CustomLogger logger = CustomLogger.getLogger(MsSqlDataSource.class);

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";

	/**
	 * Chooses the instance-name URL form in getURL; set only by initializeConnectionParameters.
	 */
	Boolean isDynamicPortEnbaled;

	@Override
	@SuppressWarnings("static-access")
	public void initializeConnectionParameters(JSONObject dataSourceInfoAndQuery) {
		super.initializeConnectionParameters(dataSourceInfoAndQuery);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		JSONObject connectionJson;
		try {
			connectionJson = dataSourceInfoAndQuery;
			// Only a present value whose text is 1 gives true; a missing key, 0 or true all give
			// false.
			this.isDynamicPortEnbaled = (connectionJson.get("isDynamicPortEnabled") != null
					&& "1".equalsIgnoreCase(String.valueOf(connectionJson.get("isDynamicPortEnabled"))))
							? true
							: false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("static-access")
	public MsSqlDataSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat); 
		initializeConnectionParameters(dbInfo);
		this.isCataloging = isCataloging;
	}
	@SuppressWarnings("static-access")
	public MsSqlDataSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	@Override
	public String getURL() {
		StringBuilder strBuilder = new StringBuilder();
		if (Util.isNullOrEmpty(this.connectionString)) {
			if (this.isDynamicPortEnbaled) {
				strBuilder.append("jdbc:sqlserver://");
				strBuilder.append(this.host);
				strBuilder.append(";instanceName=").append(this.serviceId);
				if (Util.isNotNullOrEmpty(this.database)) {
					strBuilder.append(";databaseName=").append(this.database);
				}
				strBuilder.append(";sslProtocol=TLSv1.2");

			} else {
				strBuilder.append("jdbc:sqlserver://");
				strBuilder.append(this.host).append(":");
				strBuilder.append(this.port);
				if (Util.isNotNullOrEmpty(this.database)) {
					strBuilder.append(";databaseName=").append(this.database);
				}
				strBuilder.append(";sslProtocol=TLSv1.2");
			}

			// Optional parameters are added to the finished URL text, and the result is rewrapped
			// so the single return below serves both branches.
			strBuilder = new StringBuilder(String.valueOf(addOptionalProps(this.optionalParams, strBuilder.toString())));
		} else {
			strBuilder.append(this.connectionString);
		}
		return strBuilder.toString();
	}

}
