/*
 * Exposes a folder of delimited text files as a JDBC source through the CsvJdbc driver, where each
 * file acts as a table. initializeConnectionParameters reads the table name, separator, column
 * types and date format, with defaults for the separator and date format. connect increments the
 * shared connection counter, loads the driver and passes those settings as connection properties.
 * The URL and file paths come from fileSystemPath, reduced to its folder when it names a .csv
 * file.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.JSONException;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class CsvOrTextFileDataSource extends DataSource {
	

	private static final String CSV_DRIVER = "org.relique.jdbc.csv.CsvDriver";
	
	String tableName;
	String delimeterType;
	String columnTypes;
	
	String dateFormate;
	
	
	@Override
	public void initializeConnectionParameters(JSONObject dataSourceInfoAndQueryObject) {
		super.initializeConnectionParameters(dataSourceInfoAndQueryObject);
		
		try {
			JSONObject connectionJson = (JSONObject) dataSourceInfoAndQueryObject;
			tableName = dataSourceInfoAndQueryObject.get("tableName") != null ? dataSourceInfoAndQueryObject.get("tableName").toString() : null;
			// The separator comes from the key delimeterType.id and falls back to a comma.
			this.delimeterType = connectionJson.get("delimeterType.id") != null ? (String) connectionJson.get("delimeterType.id").toString() : ",";
			this.columnTypes = dataSourceInfoAndQueryObject.get("columnTypes") != null ? dataSourceInfoAndQueryObject.get("columnTypes").toString() : null;
			// If no date format is given, the fallback pattern is M/D/YYYY.
			this.dateFormate = dataSourceInfoAndQueryObject.get("dateFormate") != null ? dataSourceInfoAndQueryObject.get("dateFormate").toString() : "M/D/YYYY";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Unlike the database sources, this sets no test query and no cataloging flag.
	 */
	public CsvOrTextFileDataSource(JSONObject dbInfo, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
	}
	
	public CsvOrTextFileDataSource() {
		super(new LogFormat());
	}
	
    @Override
    public String getURL() {
    	StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("jdbc:relique:csv:");
		strBuilder.append(getCSVFolderPath());
		return strBuilder.toString();
    }
    
    @Override
    public String getDriver() {
    	return CSV_DRIVER;
    }
    
    @Override
    public void connect() throws Exception {
		// The counter is incremented before the driver loads, so the count rises even if the
		// connection then fails.
		StatusUtil.incrementConnectionCount();
    	Class.forName(getDriver());
    	Properties props = new Properties();

    	// Properties rejects null values; leave columnTypes unset when not given
    	if (this.columnTypes != null) {
    		props.put("columnTypes", this.columnTypes);
    	}
    	
    	props.put("separator", this.delimeterType);         
    	props.put("dateFormat", this.dateFormate);
    	// The driver options are passed as the strings "True", which tell it to skip lines it
    	// cannot parse and to trim cell values.
    	props.put("ignoreNonParseableLines", "True");         
    	props.put("trimValues", "True");
    	
    	connection = DriverManager.getConnection(getURL(), props);
    }
    
    /**
     * Builds the full path of the table's file from its folder, for example folder C:\data and
     * table orders give C:\data\orders.csv.
     */
    public String getCSVFilePath() throws JSONException {
    	StringBuilder csvFilePath = new StringBuilder();
    	String csvFolderPath = getCSVFolderPath();
    	
    	// A backslash is appended unless the folder already ends with one, so a folder ending in
    	// "/" also gets a backslash.
    	if(!csvFolderPath.substring(csvFolderPath.length() - 1).equals("\\")) {
    		csvFolderPath += "\\";
    	}

    	csvFilePath.append(csvFolderPath);
    	csvFilePath.append(this.tableName);
    	csvFilePath.append(".csv");
    	
    	return csvFilePath.toString();
    }
    
    
    public String getCSVFolderPath() {
    	String filePath =  fileSystemPath;
    	
    	// Any path containing ".csv" is cut back to the last "/" or "\", whichever comes later,
    	// for example C:\data\orders.csv gives C:\data.
    	if(filePath.contains(".csv")) {
    		filePath = filePath.substring(0,Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')));
    	}
    	
    	return filePath;
    }
}
