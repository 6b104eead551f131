/*
 * Supplies JDBC settings for Azure Synapse through the Microsoft SQL Server driver. Construction
 * lets the base class parse the common connection fields, then sets a ping query and a
 * dynamic-port flag. getURL assembles a named-instance or host:port URL from these, unless an
 * explicit connection string is present.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.Util;

import org.json.simple.JSONObject;

public class AzureSynapseDataSource extends DataSource {

	private static final CustomLogger logger = CustomLogger.getLogger(AzureSynapseDataSource.class);
	
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	/**
	 * Holds true only if isDynamicPortEnabled prints as "1", so numeric 1 and the string "1" both
	 * count and "true" does not. It is null until parameters are initialized.
	 */
	Boolean isDynamicPortEnbaled;
	
	@Override
	public void initializeConnectionParameters(JSONObject dataSourceInfoAndQuery) {
		super.initializeConnectionParameters(dataSourceInfoAndQuery);
		
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		
		try {
			JSONObject connectionJson = (JSONObject) dataSourceInfoAndQuery;
			this.isDynamicPortEnbaled = connectionJson.get("isDynamicPortEnabled") != null && "1".equalsIgnoreCase(String.valueOf(connectionJson.get("isDynamicPortEnabled")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * isCataloging is assigned after parsing, so the base initialization cannot overwrite it.
	 */
	public AzureSynapseDataSource(JSONObject dbInfo,boolean isCataloging,LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		this.isCataloging = isCataloging;
	}

	public AzureSynapseDataSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
    	return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }
    
	@Override
	public String getURL() {
		StringBuilder strBuilder = new StringBuilder();
		
		// A supplied connectionString wins outright and gets no optional params appended.
		if(Util.isNullOrEmpty(connectionString)) {
			if(isDynamicPortEnbaled) {
				strBuilder.append("jdbc:sqlserver://");
				strBuilder.append(host);
				strBuilder.append(";instanceName=" + instance_name);  
				if(Util.isNotNullOrEmpty(database)) {
					strBuilder.append(";databaseName=" + database);
				}

				strBuilder.append(";sslProtocol=TLSv1.2");

			} else {
				strBuilder.append("jdbc:sqlserver://");
				
				strBuilder.append(host + ":");
				strBuilder.append(port);
				
				if(Util.isNotNullOrEmpty(database)) {
					strBuilder.append(";databaseName=" + database);
				}
				
				strBuilder.append(";trustServerCertificate=false");
				strBuilder.append(";sslProtocol=TLSv1.2");
				
			}
	
			// optionalParams are appended by the base class helper.
			strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
		} else {
			strBuilder.append(connectionString);
		}
			
		return strBuilder.toString();
	}
	
}
