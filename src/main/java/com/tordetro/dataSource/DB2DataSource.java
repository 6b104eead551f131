/*
 * Supplies JDBC settings for DB2 through the IBM driver, using a sysdummy1 select as the ping
 * query. Its URL has the form host:port/serviceId plus any optional params.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class DB2DataSource extends DataSource {
	public static final String TEST_CONNECTION_QUERY = "SELECT 1 AS ping FROM sysibm.sysdummy1";
	
	
	public DB2DataSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		// The ping query is set before the base parsing runs, whereas the Azure sources set theirs
		// after it.
		testConnectionQuery = "SELECT 1 AS ping FROM sysibm.sysdummy1";
		initializeConnectionParameters(dbInfo);
		this.isCataloging = isCataloging;
	}

	public DB2DataSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
    	return "com.ibm.db2.jcc.DB2Driver";
    }
    
	 @Override
	 public String getURL() {
	    	StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("jdbc:db2://");
			strBuilder.append(host + ":");
			strBuilder.append(port + "/");
			strBuilder.append(serviceId);
			strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
			return strBuilder.toString();
	 }
}
