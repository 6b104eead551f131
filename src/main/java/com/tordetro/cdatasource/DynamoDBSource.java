/*
 * Connects to Amazon DynamoDB with the access and secret key fields loaded from the JSON source
 * info. Unlike the other sources, it has no connection-string path and adds no optional
 * parameters.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class DynamoDBSource extends CDataDataSource {
	
	public DynamoDBSource(JSONObject dbInfo, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
	}
	
	public DynamoDBSource(){
		super(new LogFormat());
	}


	@Override
	public String getDriver() {
		return "";
	}

	@Override
	public void connect()  throws Exception{
		super.connect();
		/** Increase connection count */
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		
		Properties props = new Properties();
		props.setProperty("AWS Access Key", accessKey);
		props.setProperty("AWS Secret Key", secretKey);
		// Domain and region are fixed values here, so no region field of the source affects this
		// connection.
		props.setProperty("Domain", "amazonaws.com");
		props.setProperty("Region", "OREGON");
		
		this.connection = DriverManager.getConnection(getURL(), props);
	}
	
}
