/*
 * Prepares a CData-style connection setup: connect() builds per-source auth and credentials file
 * paths under a cdata folder in the working directory, makes sure the folder and files exist, and
 * fills props with the key, log file, location and options. The catalog methods read table,
 * column, primary-key and foreign-key metadata from the inherited connection, and executeCatalog
 * picks one of them by a text code. The paths and props are only current after connect() runs.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.InMemoryProps;
import com.tordetro.util.FileUtil;
import com.tordetro.util.Util;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class CDataDataSource extends DataSource {
	//CDATA-SPECIFIC FIELDS AND METHODS
	private static final String PARENT_DIR = System.getProperty("user.dir");
	private static final String CDATA_DIR = PARENT_DIR + File.separator + "cdata" +File.separator;
	/**
	 * When sourceId is empty at construction the name gets a random suffix; that value is a double
	 * in [1e9, 1e10), so concatenation writes it like temp-1.234567891E9.
	 */
	protected String authFilePath = CDATA_DIR + "auth-" + (Util.isNotNullOrEmpty(sourceId) ? sourceId :"temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
	protected String credsFilePath = CDATA_DIR + "creds-" + (Util.isNotNullOrEmpty(sourceId) ? sourceId :"temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
	protected Properties props = new Properties();
	
	public CDataDataSource(LogFormat logFormat) {
		super(logFormat);
	}

	public CDataDataSource() {
		super(new LogFormat());
	}

	@Override
	public String getDriver() {
		return null;
	}
	@Override
	public void connect() throws Exception {
		// Recomputed here because sourceId may be set after construction; with no sourceId each
		// call draws new suffixes, and the auth and creds names use separate draws.
		authFilePath = CDATA_DIR + "auth-" + (Util.isNotNullOrEmpty(sourceId) ? sourceId :"temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
		credsFilePath = CDATA_DIR + "creds-" + (Util.isNotNullOrEmpty(sourceId) ? sourceId :"temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
		
		
		File cdataDir = new File(CDATA_DIR);
		if(!cdataDir.exists()) {
			cdataDir.mkdirs();
		}
		
		// Test connections start from recreated files; other connections keep any existing files
		// and only create missing ones.
		if(isTestConnection) {
			FileUtil.recreateFile(authFilePath);
			FileUtil.recreateFile(credsFilePath);
		} else {
			File cdataCredFile = new File(credsFilePath);
			if(!cdataCredFile.exists()) {
				cdataCredFile.createNewFile();
			}
			
			File authFile = new File(authFilePath);
			if(!authFile.exists()) {
				authFile.createNewFile();
			}
		}
		
		
		props.setProperty("OEMKey", InMemoryProps.CDATA_OEM_KEY);
		props.setProperty("Logfile", PARENT_DIR + "/logs/cdata-logs.txt");
		// Location points at the auth file; the creds path is not passed into props here.
		props.setProperty("Location", authFilePath);
		props.setProperty("Verbosity", "1");
		props.setProperty("Other", "ConnectOnOpen=True;");
	}
	@Override
	public String getURL() {
		return null;
	}

	@Override
	public ResultSet getTableCatalog() throws SQLException {
		return connection.getMetaData().getTables(null, null, "%", null);
	}

	@Override
	public ResultSet getColumnCatalog() throws SQLException {
		return connection.getMetaData().getColumns(null, null, "%", null);
	}

	@Override
	public ResultSet getPrimaryKeyCatalog() throws SQLException {
		return connection.getMetaData().getPrimaryKeys(null, null, "%");
	}

	@Override
	public ResultSet getForeignKeyCatalog() throws SQLException {
		return connection.getMetaData().getImportedKeys(null, null, "%");
	}

	@Override
	public void cleanCDataCache() throws SQLException {
		Statement st = connection.createStatement();
	    st.executeUpdate("RESET SCHEMA CACHE");
	}
	
	@Override
	public ResultSet executeCatalog(String catalogType) throws SQLException {
		// Calling equalsIgnoreCase on the constant lets a null catalogType fall through to the
		// null return, as does any unknown code.
		if("COLS_META".equalsIgnoreCase(catalogType)) {
			return getColumnCatalog();
		} else if("TBLS_META".equalsIgnoreCase(catalogType)) {
			return getTableCatalog();
		} else if("CONS_META".equalsIgnoreCase(catalogType)) {
			return getPrimaryKeyCatalog();
		} else if("CONS_META_FOREIGN".equalsIgnoreCase(catalogType)) {
			return getForeignKeyCatalog();
		}
		
		return null;
	} 
}
