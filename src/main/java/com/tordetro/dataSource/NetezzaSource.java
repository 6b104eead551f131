/*
 * Connects to a Netezza database on port 5480, defaulting to the SYSTEM database when none is
 * configured. connect() puts the user name and password into driver properties. It then either
 * builds the URL and adds the optional parameters, or, when a connection string is set, uses that
 * string directly and adds the credentials only if a user name is present.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;

public class NetezzaSource extends DataSource {
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private Properties props = new Properties();

	@SuppressWarnings("static-access")
	public NetezzaSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	@SuppressWarnings("static-access")
	public NetezzaSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		return "org.netezza.Driver";
	}

	@Override
	public String getURL() {
		return "jdbc:netezza://" + host + ":5480/" + (Util.isNotNullOrEmpty(this.database) ? this.database : "SYSTEM") + ";";
	}

	@Override
	public void connect() throws Exception {
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		if (Util.isNullOrEmpty(this.connectionString)) {
			Class.forName(getDriver());
			props.setProperty("user", userName);
			props.setProperty("password", password);
			props = (Properties) addOptionalProps(this.optionalParams, props);
			this.connection = DriverManager.getConnection(getURL(), props);
		} else {
			// the credentials go with the connection string too
			if (Util.isNotNullOrEmpty(userName)) {
				props.setProperty("user", userName);
				// String.valueOf turns a null password into the text null, because Properties
				// rejects null values.
				props.setProperty("password", String.valueOf(password));
			}
			this.connection = DriverManager.getConnection(this.connectionString, props);
		}
	}

}
