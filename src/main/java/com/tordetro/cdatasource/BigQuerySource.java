/*
 * Connects to Google BigQuery with service-account JWT authentication, building a fresh property
 * set from the project, optional dataset and credential fields that the constructor loads from the
 * JSON source info. A ping query against PROJECTS is set as the connection test.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class BigQuerySource extends CDataDataSource {

	public static final String TEST_CONNECTION_QUERY = "SELECT 1 as PING FROM PROJECTS LIMIT 1";

	public BigQuerySource(JSONObject dbInfo, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		testConnectionQuery = TEST_CONNECTION_QUERY;

	}

	public BigQuerySource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		return "";
	}

	@Override
	public void connect() throws Exception {
		super.connect();
		/** Increase connection count */
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());

		// This is a local Properties object, so nothing in the inherited props field reaches this
		// connection.
		Properties props = new Properties();
		props.setProperty("ProjectId", projectId);
		// DatasetId is left out when the field is null or empty.
		if (Util.isNotNullOrEmpty(datasetId)) {
			props.setProperty("DatasetId", datasetId);
		}
		props.setProperty("AuthScheme", "OAuthJWT");
		props.setProperty("InitiateOAuth", "GETANDREFRESH");
		props.setProperty("OAuthJWTCertType", "GOOGLEJSONBLOB");
		props.setProperty("ShowTableDescriptions", "true");
		// The credential blob goes in as the certificate, matching the GOOGLEJSONBLOB cert type
		// set above.
		props.setProperty("OAuthJWTCert", bigQueryJWT);
		props.setProperty("Other", "ConnectOnOpen=True;UnnestArrays=Data;");

		this.connection = DriverManager.getConnection(getURL(), props);
	}

}
