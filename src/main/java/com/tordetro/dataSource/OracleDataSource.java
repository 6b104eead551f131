/*
 * Connects to Oracle and runs stored procedures that return a cursor.
 * initializeConnectionParameters reads the SID flag and an optional queryType, and getURL picks
 * the SID or service-name URL form. prepareCallableStatement turns a call text into a JDBC escape
 * with placeholders and registers one cursor out parameter. executeProc then runs that statement
 * and returns the cursor as a ResultSet, so prepare must come first on a connected instance.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.simple.JSONObject;

public class OracleDataSource extends DataSource {
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING from dual";
	/**
	 * 1-based position of the cursor out parameter, shared by prepareCallableStatement and
	 * executeProc.
	 */
	private int cursorIndex;
	Boolean isSIDEnabled;

	@SuppressWarnings("static-access")
	@Override
	public void initializeConnectionParameters(JSONObject dataSourceInfoAndQuery) {
		super.initializeConnectionParameters(dataSourceInfoAndQuery);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		JSONObject connectionJson;
		try {
			connectionJson = dataSourceInfoAndQuery;
			// True only when is_sid_enabled is present and its text is 1.
			this.isSIDEnabled = connectionJson.get("is_sid_enabled") != null
					&& "1".equalsIgnoreCase(String.valueOf(connectionJson.get("is_sid_enabled")));
			if (connectionJson.containsKey("queryType") && connectionJson.get("queryType") != null) {
				this.sawsOperation = String.valueOf(connectionJson.get("queryType"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("static-access")
	public OracleDataSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		this.isCataloging = isCataloging;
	}

	@SuppressWarnings("static-access")
	public OracleDataSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	@Override
	public String getURL() {
		StringBuilder strBuilder = new StringBuilder();
		if (Util.isNullOrEmpty(this.connectionString)) {
			// SID form host:port:SID, e.g. jdbc:oracle:thin:@db1:1521:ORCL; the other branch gives
			// the service form jdbc:oracle:thin:@//db1:1521/ORCL.
			if (this.isSIDEnabled) {
				strBuilder.append("jdbc:oracle:thin:@");
				strBuilder.append(this.host).append(":");
				strBuilder.append(this.port).append(":");
				strBuilder.append(this.serviceId);
			} else {
				strBuilder.append("jdbc:oracle:thin:@//");
				strBuilder.append(this.host).append(":");
				strBuilder.append(this.port).append("/");
				strBuilder.append(this.serviceId);
			}
			strBuilder = new StringBuilder(String.valueOf(addOptionalProps(this.optionalParams, strBuilder.toString())));
		} else {
			strBuilder.append(this.connectionString);
		}
		return strBuilder.toString();
	}

	@Override
	public void prepareCallableStatement(String queryString) throws SQLException {

		String procName = null;
		String params = null;
		String[] paramsArray = new String[0];
		// Each comma gains two spaces before it, so the split pieces end in spaces that the trim
		// in the loop discards.
		String query = (!Util.isNullOrEmpty(queryString)) ? queryString.replaceAll(",", "  ,") : "";
		// only the leading keyword goes; the name and the arguments keep their case
		query = query.trim().replaceFirst("(?i)^(call|execute)\\s+", "");
		if (query.contains("(") && query.contains(")")) {
			// Takes the text before the first opening parenthesis as the name and the text up to
			// the first closing one as the arguments, e.g. pkg.get_rows(10, ':x') gives
			// pkg.get_rows with arguments 10 and ':x'.
			procName = query.trim().substring(0, query.indexOf("("));
			params = query.trim().substring(query.indexOf("(") + 1, query.indexOf(")"));
			paramsArray = (!Util.isNullOrEmptyTrimmed(params)) ? params.split(",") : new String[0];

		} else {
			procName = query;
		}

		// cursorIndex starts one past the last argument, so without a marker the cursor becomes an
		// extra trailing placeholder.
		this.inputParamsLength = (paramsArray != null) ? paramsArray.length : 0;
		this.cursorIndex = this.inputParamsLength + 1;
		StringBuilder procParam = new StringBuilder();
		for (int i = 0; i < paramsArray.length; i++) {

			// An argument written ':x' or ":x" marks where the cursor sits, and its 1-based
			// position becomes cursorIndex.
			if (paramsArray[i].trim().equalsIgnoreCase("\":x\"")
					|| paramsArray[i].trim().equalsIgnoreCase("':x'")) {
				this.cursorIndex = i + 1;
			}
			// the cursor keeps its place among the arguments
			String paramPlaceHolder = (i < paramsArray.length - 1) ? "?," : "?";
			procParam.append(paramPlaceHolder);
		}
		String parameters = procParam.toString();
		if (!Util.isNullOrEmptyTrimmed(parameters)) {
			Character last = parameters.charAt(parameters.length() - 1);
			if (last.equals(',')) {
				parameters = procParam.substring(0, procParam.toString().length() - 1);
			}

		}
		// Trace: two arguments with ':x' second give {call p(?,?) } with cursor 2; two plain
		// arguments give {call p(?,?,?) } with cursor 3; no arguments give {call p(?) } with
		// cursor 1.
		String proc = Util.isNullOrEmpty(parameters) ? "{call " + procName + "(?) }" : "{call " + procName + "(" + parameters + (this.cursorIndex <= paramsArray.length ? ") }" : ",?) }");

		this.callableStatement = this.connection.prepareCall(proc);
		setInputParams(paramsArray);
		// After binding, inputParamsLength is repointed to the cursor position, which
		// getInputParamsLength then reports.
		this.inputParamsLength = this.cursorIndex;
		this.callableStatement.registerOutParameter(this.cursorIndex, -10);

	}

	@Override
	public int getInputParamsLength() {
		return this.inputParamsLength;
	}

	@Override
	public ResultSet executeProc(String query) throws SQLException {
		this.callableStatement.execute();
		// Reads the cursor registered at cursorIndex, so prepareCallableStatement must have run on
		// this instance.
		return (ResultSet) this.callableStatement.getObject(this.cursorIndex);

	}

}
