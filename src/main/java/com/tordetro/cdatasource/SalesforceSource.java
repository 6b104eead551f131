/*
 * Connects to Salesforce through the CData driver using an OAuth refresh flow. Before building
 * properties, connect() writes the source's stored OAuth settings to a per-source file and points
 * the driver at it. Sandbox logins also add a login URL and a token URL derived from it. A
 * supplied connection string bypasses all of this.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.FileUtil;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.io.File;
import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SalesforceSource extends CDataDataSource {

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING from account limit 1";

	public SalesforceSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}
	
	public SalesforceSource(){
		super(new LogFormat());
	}


	@Override
	public String getDriver() {
		return "cdata.jdbc.salesforce.SalesforceDriver";
	}

	@Override
	public String getURL() {
		return "jdbc:salesforce:";
	}
	
	@Override
	public void connect()  throws Exception {
		super.connect();
		/** Increase connection count */
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		if(Util.isNullOrEmpty(this.connectionString)){
			
			
			props.setProperty("InitiateOAuth", "REFRESH");
			props.setProperty("OAuthClientId", clientId);
			props.setProperty("OAuthClientSecret", secretKey);
			// The settings file is written on every connect, replacing whatever an earlier connect
			// left for the same sourceId.
			props.setProperty("OAuthSettingsLocation", getSettingsLocation(sourceId, authSettings));
			props.setProperty("ServerSideAggregation", "false");
			props.setProperty("Timeout", "0");
			props.setProperty("SessionTimeout", "0");
			
			// Sandbox settings are added only when useSandbox is "true" in any case; any other
			// value connects without them.
			if("true".equalsIgnoreCase(useSandbox)) {
				props.setProperty("useSandbox", "true");
				props.setProperty("LoginURL", loginURL);
				props.setProperty("OAuthAccessTokenURL", getOauthTokenAccessURL(loginURL));
			}
			
			System.out.println("SALESFORCE : Build Connection");
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(this.getURL(), props);
		}else{
			connection = DriverManager.getConnection(this.connectionString, props);
		}		
	}

	/** Writes the OAuth settings of the source to a file the driver reads them from */
	private String getSettingsLocation(String sourceId, String authSettings) {
		String settingsLocation = "";
		try {
			// The path is <working dir>/cdata/auth-<sourceId>.txt, e.g. sourceId 42 gives
			// .../cdata/auth-42.txt.
			String PARENT_DIR = System.getProperty("user.dir") + File.separator + "cdata" + File.separator;
			settingsLocation = PARENT_DIR + "auth-" + sourceId + ".txt";
			// Deleting first means the write starts from an empty file rather than appending to
			// old settings.
			FileUtil.deleteFileIfExists(settingsLocation);
			FileUtil.writeToFile(settingsLocation, authSettings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settingsLocation;
	}

	private String getOauthTokenAccessURL(String loginURL) {
		if (loginURL.endsWith("/")) {
			return loginURL + "services/oauth2/token";
		} else {
			return loginURL + "/services/oauth2/token";
		}

	}
	
}
