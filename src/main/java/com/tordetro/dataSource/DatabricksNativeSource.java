/*
 * Builds a JDBC connection to a Databricks host on port 443. Unless a full connection string is
 * given, it fills the driver properties from the configured auth scheme. It can also fetch an
 * OAuth access token from the host's token endpoint using client credentials. The constructor
 * loads the parameters through initializeConnectionParameters before connect() reads host,
 * httpPath, authScheme and the secrets, and connect() must run before executeSampleQuery uses the
 * resulting connection.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.AuthorizationHeaderGenerator;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;

public class DatabricksNativeSource extends DataSource {
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private static final CustomLogger logger = CustomLogger.getLogger(DatabricksNativeSource.class);
	/**
	 * Held on the instance, so keys set by one connect() call remain in place for later calls on
	 * the same object.
	 */
	private Properties props = new Properties();

	@SuppressWarnings("static-access")
	public DatabricksNativeSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	@SuppressWarnings("static-access")
	public DatabricksNativeSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		return "com.databricks.client.jdbc.Driver";
	}

	@Override
	public String getURL() {
		// Only the host varies; the port is fixed at 443, and the warehouse or cluster path
		// travels separately as the httpPath property.
		return "jdbc:databricks://" + host + ":443";
	}

	@Override
	public void connect() throws Exception {
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		// An empty connection string selects the property-driven path; otherwise the given string
		// is used as the URL, together with whatever props already holds.
		if (Util.isNullOrEmpty(connectionString)) {
			props.setProperty("httpPath", httpPath);
			// Scheme names match case-insensitively; a scheme other than these two sets no
			// credential properties, leaving only httpPath and the optional parameters.
			if (authScheme.equalsIgnoreCase("AzureServicePrincipal")) {
				props.setProperty("AuthMech", "11");
				props.setProperty("Auth_Flow", "1");
				props.setProperty("OAuth2ClientId", clientId);
				props.setProperty("OAuth2Secret", oAuthSecret);
			} else if (authScheme.equalsIgnoreCase("PersonalAccessToken")) {
				props.setProperty("AuthMech", "3");
				props.setProperty("UID", "token");
				props.setProperty("PWD", secretKey);
			}
			// The cast expects addOptionalProps to hand back a Properties when it is given one.
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(getURL(), props);
		} else {
			connection = DriverManager.getConnection(connectionString, props);
		}
	}

	public Boolean isWarehousesExistsInHttpPath() {
		// Case-sensitive substring test on the configured HTTP path.
		return this.httpPath.contains("warehouses");
	}

	public void executeSampleQuery() throws SQLException {
		// Needs connect() first; it runs a trivial query to confirm the open connection responds
		// and throws SQLException if it does not.
		Statement stmt = this.connection.createStatement();
		stmt.executeQuery("SELECT 1");

	}

	public String generateAccessToken() {
		String authorizationHeader;
		String accessToken = "";
		try {
			// Client id and secret go into a Basic Authorization header, and the form body asks
			// for the client_credentials grant with scope all-apis.
			authorizationHeader = AuthorizationHeaderGenerator.generateBasicAuthorizationHeader(clientId, oAuthSecret);
			List<String> headerNames = Arrays.asList("Authorization", "Content-Type");
			List<String> headerValues = Arrays.asList(authorizationHeader, "application/x-www-form-urlencoded");
			List<String> parameterNames = Arrays.asList("grant_type", "scope");
			List<String> parameterValues = Arrays.asList("client_credentials", "all-apis");
			String url = "https://" + host + "/oidc/v1/token";
			String responseData = TLSHttpsRequestor.executePost(url, headerNames, headerValues, parameterNames,
					parameterValues);
			// A null response leaves the empty string as the result, and any exception is logged
			// and also yields the empty string, so callers check for empty rather than catch.
			if (responseData != null) {
				JSONObject responseJson = JsonUtil.parseToJsonObject(responseData);
				accessToken = String.valueOf(responseJson.get("access_token"));
			}

		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(), "Error found while generating Databricks Access Token",
					e.getMessage());
			e.printStackTrace();
		}
		return accessToken;

	}

}
