/*
 * Describes an Excel workbook as an ODBC data source. Initialization reads an optional
 * dynamicFilename from the nested connectionJson. getURL then builds a read-only Excel ODBC URL
 * pointing at that file, or at the inherited file-system path when no dynamic file is set.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Component;

@Component

public class ExcelDataSource extends DataSource {
    private static final CustomLogger logger = CustomLogger.getLogger(ExcelDataSource.class);

	private static final String EXCEL_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
	private String filePath;
	private String dynamicFile;
	
	
	@SuppressWarnings("static-access")
	@Override
	public void initializeConnectionParameters(JSONObject dataSourceInfoAndQuery) {
		super.initializeConnectionParameters(dataSourceInfoAndQuery);
		try {
			// connectionJson arrives as JSON text and is parsed again here; a ParseException is
			// printed and leaves dynamicFile unset.
			JSONObject connectionJson = JsonUtil.parseToJsonObject(String.valueOf(dataSourceInfoAndQuery.get("connectionJson")));
			this.dynamicFile=String.valueOf(connectionJson.get("dynamicFilename"));
		} catch (ParseException e) {
			e.printStackTrace();
		} 
	}


	@SuppressWarnings("static-access")
	public ExcelDataSource(JSONObject dbInfo, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
	}


	@SuppressWarnings("static-access")
	public ExcelDataSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		return EXCEL_DRIVER;
	}

	@Override
	public String getURL() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("jdbc:odbc:Driver={Microsoft Excel Driver (*.xls, *.xlsx, *.xlsm, *.xlsb)};DBQ=");
		String filePath = "";
		if(Util.isNullOrEmpty(this.dynamicFile)) {
			filePath=this.fileSystemPath;
		}else {
			// Backslashes become forward slashes, e.g. C:\data\in.xlsx turns into C:/data/in.xlsx.
			filePath = this.dynamicFile.replace("\\","/");
			logger.debug("Executing Test against dynamic File " + this.dynamicFile);
		}
		// READONLY=true is appended after whichever path was chosen.
		strBuilder.append(filePath).append(";READONLY=true");
		return strBuilder.toString();
	}
}
