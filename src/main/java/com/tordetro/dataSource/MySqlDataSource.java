/*
 * Opens MySQL connections through DriverManager with a URL assembled from host, port and schema.
 * SSL query parameters are added when SSL is requested and basic authentication is off. connect()
 * builds the URL, logs it with password values masked and passes the user name and password
 * separately. A non-empty connection string replaces the assembled URL.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.FileUtil;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;

import org.json.simple.JSONObject;

public class MySqlDataSource extends DataSource{
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private static final CustomLogger logger = CustomLogger.getLogger(MySqlDataSource.class);
	@SuppressWarnings("static-access")
	public MySqlDataSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	@SuppressWarnings("static-access")
	public MySqlDataSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		// No driver class name is supplied, and connect() loads none, so the connection relies on
		// DriverManager finding a registered MySQL driver.
		return null;
	}
	
	@Override
	public void connect() throws Exception {
		StatusUtil.incrementConnectionCount();
		// Built once, so the logged text and the connection use the same URL.
		String connStr = getURL();
		// mask password values before logging the connection string
		logger.info("MySQL: Connection string: ", connStr.replaceAll("(?i)(password=)[^&;]*", "$1****"));
		// Credentials go in as arguments rather than inside the URL.
		connection = DriverManager.getConnection(connStr, this.userName, this.password);
	}

	@Override
	public String getURL() {
		StringBuilder strBuilder = new StringBuilder();
		if (Util.isNullOrEmpty(this.connectionString)) {
			strBuilder.append("jdbc:mysql://");
			strBuilder.append(new StringBuilder(String.valueOf((this.host != null) ? this.host : "")).append(":").toString());
			strBuilder.append(new StringBuilder(String.valueOf((this.port != null) ? this.port : "")).append("/").toString());
			if (Util.isNotNullOrEmpty(this.schemaName)) {
				strBuilder.append(this.schemaName);
			}
			
			StringBuilder params = new StringBuilder();
			
		    // SSL parameters need basic authentication off and useSSL equal to true in any case,
		    // e.g. giving ?useSSL=true&requireSSL=...&trustCertificateKeyStorePassword=... with
		    // null store values written as empty.
		    if (!this.useBasicAuthentication) {
		        if (this.useSSL != null && this.useSSL.equalsIgnoreCase("true")) {
			    params.append("useSSL=").append(this.useSSL);
					params.append("&requireSSL=").append(this.requireSSL);
					params.append("&verifyServerCertificate=").append(this.verifyServerCertificate);
					params.append("&trustCertificateKeyStoreUrl=")
						.append((this.trustCertificateKeyStoreUrl != null) ? this.trustCertificateKeyStoreUrl : "");
					params.append("&trustCertificateKeyStorePassword=")
						.append((this.trustCertificateKeyStorePassword != null) ? this.trustCertificateKeyStorePassword : "");
				}
			}
			
			// A URL without collected parameters gets no trailing question mark.
			if (params.length() > 0) {
				strBuilder.append("?").append(params);
			}

			strBuilder = new StringBuilder(String.valueOf(addOptionalProps(this.optionalParams, strBuilder.toString())));
		} else {
			strBuilder.append(this.connectionString);
		}

		return strBuilder.toString();
	}
	/**
	 * Reads mysql.optional_conn_params through FileUtil, returning the empty string when the key
	 * is absent.
	 */
	private String getOptionalParams() {
		String optionalParams="";
		String optionalPropsKey="mysql.optional_conn_params";
		if(FileUtil.checkIfPropertyExists(optionalPropsKey)) {
			optionalParams=FileUtil.getProperty(optionalPropsKey);
		}
		return optionalParams;
	}
}
