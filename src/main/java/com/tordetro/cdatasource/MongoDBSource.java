/*
 * Connects to MongoDB through the CData driver, from either a supplied connection string or fields
 * loaded from the JSON source info. When it builds the properties itself, it flags Atlas hosts as
 * cloud, fills defaults for the auth database and scheme, and merges optional parameters last.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;

public class MongoDBSource extends CDataDataSource {

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private static final CustomLogger logger = CustomLogger.getLogger(MongoDBSource.class);

	public MongoDBSource(JSONObject dbInfo,  boolean isCataloging, LogFormat logFormat ) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}
	
	public MongoDBSource(){
		super(new LogFormat());
	}


	@Override
	public String getDriver() {
		return "cdata.jdbc.mongodb.MongoDBDriver";
	}

	@Override
	public String getURL() {
		return "jdbc:mongodb:";
	}
	
	@Override
	public void connect()  throws Exception {
		super.connect();
		/** Increase connection count */
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		if(Util.isNullOrEmpty(this.connectionString)){
			
			/** Hosts under mongodb.net are MongoDB Atlas cloud clusters **/
			if(Util.isNotNullOrEmpty(host) && host.contains(".mongodb.net")) {
				logger.info(logFormat.getFormattedLog(), "Connecting to MongoDB Atlas");
				// This method sets the flag only to true and never clears it, so a later connect
				// to a non-Atlas host keeps the earlier value.
				this.isOnCloud = true;
			}
			 
			props.setProperty("Server", host);
			props.setProperty("Port", port);
			props.setProperty("User", userName);
			props.setProperty("Password", password);
			// Empty or null fields fall back to the admin auth database and the SCRAM-SHA-1
			// scheme.
			props.setProperty("AuthDatabase", Util.isNotNullOrEmpty(authDatabase) ? authDatabase : "admin");
			props.setProperty("AuthScheme", Util.isNotNullOrEmpty(authScheme) ? authScheme : "SCRAM-SHA-1");
			// Only the string "true", in any case, enables SSL; null, empty or values such as
			// "yes" give false.
			props.setProperty("UseSSL", "true".equalsIgnoreCase(useSSL) ? "true" : "false");
			
			// The schemaName field becomes the driver's Database and is left out when empty.
			if(Util.isNotNullOrEmpty(schemaName)) {
				props.setProperty("Database", schemaName);
			}
			
			
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(this.getURL(), props);
		}else{
			connection = DriverManager.getConnection(this.connectionString, props);
		}		
	}
}
