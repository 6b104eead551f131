/*
 * Connects to Databricks through the CData driver and serves catalog metadata for it. The
 * constructor loads fields from the JSON source info. connect() either uses a supplied connection
 * string, or builds properties for host, HTTP path and the chosen auth scheme and then merges
 * optional parameters. The four catalog methods read table, column, primary-key and foreign-key
 * metadata from the open connection, so connect() must have succeeded first. Each of them narrows
 * the results by using the database field as the schema pattern when it is set.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.json.simple.JSONObject;

public class DatabricksSource extends CDataDataSource {

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private static final CustomLogger logger = CustomLogger.getLogger(DatabricksSource.class);
	
	public DatabricksSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}
	
	public DatabricksSource(){
		super(new LogFormat());
	}


	@Override
	public String getDriver() {
		return "cdata.jdbc.databricks.DatabricksDriver";
	}

	@Override
	public String getURL() {
		return "jdbc:databricks:";
	}
	
	@Override
	public void connect()  throws Exception {
		super.connect();
		/** Increase connection count */
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		if(Util.isNullOrEmpty(this.connectionString)){
			props.setProperty("Server", host);
			props.setProperty("HTTPPath", httpPath);
			props.setProperty("AuthScheme", authScheme);
			props.setProperty("QueryPassthrough", "true");
			props.setProperty("Other", "PersonalAccessTokenExpiresIn=43200;");
			props.setProperty("UseLegacyDataModel", "false");
			props.setProperty("CheckSQLWarehouseAvailability", "false");
			
			// The scheme match ignores case. For any scheme other than these two, no credential
			// property is added here, and only optional parameters can supply one.
			if(authScheme.equalsIgnoreCase("AzureServicePrincipal")){
				props.setProperty("AzureTenantId", tenantId);
				props.setProperty("AzureClientId", clientId);
				props.setProperty("AzureClientSecret", clientSecret);
				props.setProperty("AzureSubscriptionId", subscriptionId);
				props.setProperty("AzureResourceGroup", resourceGroup);
				props.setProperty("AzureWorkspace", workspace);
			}else if(authScheme.equalsIgnoreCase("PersonalAccessToken")){
				props.setProperty("Token", secretKey);
			}
			
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(this.getURL(), props);
		}else{
			connection = DriverManager.getConnection(this.connectionString, props);
		}		
	}
	
	
	@Override
	public ResultSet getTableCatalog() throws SQLException{
		// In JDBC metadata calls a null schema pattern applies no schema filter and "%" matches
		// every name, so an empty database lists tables across all schemas.
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getTables(null, null, "%", null);
		} else {
			return connection.getMetaData().getTables(null, database, "%", null);
		}
	}


	@Override
	public ResultSet getColumnCatalog() throws SQLException {
		// Follows the same rule as the table catalog: the database field, when set, limits columns
		// to that schema.
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getColumns(null, null, "%", null);
		} else {
			return connection.getMetaData().getColumns(null, database, "%", null);
		}
	}

	@Override
	public ResultSet getPrimaryKeyCatalog() throws SQLException {
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getPrimaryKeys(null, null, "%");
		} else {
			return connection.getMetaData().getPrimaryKeys(null, database, "%");
		}
	}
	
	
	@Override
	public ResultSet getForeignKeyCatalog() throws SQLException {
		// getImportedKeys reports each table's foreign-key columns together with the primary keys
		// they reference.
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getImportedKeys(null, null, "%");
		} else {
			return connection.getMetaData().getImportedKeys(null, database, "%");
		}
	}

}
