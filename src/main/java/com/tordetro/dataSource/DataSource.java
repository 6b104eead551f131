/*
 * Wraps one JDBC connection and the statements run on it, as a base that subclasses complete with
 * a driver class name and a connection URL. A caller fills the settings from a JSON object with
 * initializeConnectionParameters, opens the connection with connect, and prepares a statement
 * whose kind depends on sawsOperation. It then runs that statement through the matching execute
 * method and ends with disconnect. The connection, statements and result set live in instance
 * fields, so one instance serves one such sequence at a time. connect and disconnect raise and
 * lower a shared connection count in StatusUtil, and the catalog and query methods that return
 * null or their input here are meant to be overridden.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public abstract class DataSource {

    private static final CustomLogger logger = CustomLogger.getLogger(DataSource.class);
    protected String type;
    protected String userName;
    protected String password;
    protected JSONArray dataSourceInfoWithQuery = new JSONArray();
    /**
     * Public so callers can reach the open connection directly; null until connect succeeds, and
     * disconnect closes it without clearing the field.
     */
    public Connection connection;
    /**
     * Only the statement field chosen by sawsOperation in prepareStatement is filled on each call;
     * disconnect closes every one that is non-null.
     */
    protected PreparedStatement preparedStatement;
    protected Statement statement;
    protected CallableStatement callableStatement;
    protected ResultSet resultSet;
    protected String query;
    /**
     * Count of procedure arguments parsed by prepareCallableStatement;
     * initializeConnectionParameters resets it to 0.
     */
    protected int inputParamsLength;
    
    
    protected String fileSystemPath;
    protected String stagingBucket;
    protected String s3StagingBucketfolderPath;
    /**
     * Mode code read by prepareStatement and executeStatement and compared case-insensitively with
     * SP, BW and PL; any other value, null included, selects a plain prepared statement.
     */
    protected String sawsOperation;
    protected String host;
    protected String port;
    protected String serviceId;
    protected String schemaName;
    protected String database;
    protected String sourceId;
    
    protected String clientId;
	protected String accessKey;
	protected String secretKey;
	protected String region;
	protected String glueCrawler;
	protected String roleName;
	protected String projectId;
	protected String datasetId;
	protected String bigQueryJWT;
	protected String url;
	protected boolean isTestConnection;
	protected String warehouse;
	protected String testConnectionQuery;
	protected boolean isCataloging;
	protected String instance_name;
    protected String httpPath;
    protected String authScheme;
    protected String tenantId;
    protected String clientSecret;
    protected String oAuthSecret;
    protected String subscriptionId;
    protected String resourceGroup;
    protected String workspace;
    protected String useSSL;
    protected String authDatabase;
    protected boolean isOnCloud;
    protected String verifierCode;
	protected String useSandbox;
	protected String loginURL;
	protected String authSettings;
    protected LogFormat logFormat;
	protected boolean requireSSL;
	protected String trustCertificateKeyStoreUrl;
	protected String trustCertificateKeyStorePassword;
	protected boolean verifyServerCertificate;
	protected boolean useBasicAuthentication;
	protected String connectionString;
	protected String optionalParams;

	
    /**
     * Package-private, so only classes in this package can call it; the LogFormat supplies the
     * prefix passed to the debug and error logs below.
     */
    DataSource(LogFormat logFormat) {
        this.logFormat = logFormat;
    }

    /**
     * Copies the recognised keys of the JSON object into fields. A key that is absent or maps to
     * null leaves its field unchanged, so values from an earlier call on the same instance
     * survive. Where two spellings feed one field, the one checked later wins. Any exception is
     * printed and stops the copying, which keeps the fields already set.
     */
    public void initializeConnectionParameters(JSONObject dataSourceInfoAndQueryObject) {
    	inputParamsLength = 0;
        try {
        	
        	JSONObject connectionJson = dataSourceInfoAndQueryObject;
        	if(connectionJson.containsKey("connection_string") && connectionJson.get("connection_string")!= null) {
        		connectionString = String.valueOf(connectionJson.get("connection_string"));
        	}
        	if(connectionJson.containsKey("optional_params") && connectionJson.get("optional_params")!= null) {
        		optionalParams = String.valueOf(connectionJson.get("optional_params"));
        	}
        	if(connectionJson.containsKey("use_basic_authentication") && connectionJson.get("use_basic_authentication")!= null) {
        		useBasicAuthentication = Boolean.valueOf(String.valueOf(connectionJson.get("use_basic_authentication")));
        	}
        	// Boolean.valueOf gives true only for the text true in any letter case, so values such
        	// as yes or 1 become false.
        	if(connectionJson.containsKey("require_ssl") && connectionJson.get("require_ssl")!= null) {
        		requireSSL = Boolean.valueOf(String.valueOf(connectionJson.get("require_ssl")));
        	}
        	if(connectionJson.containsKey("trust_certificate_key_store_url") && connectionJson.get("trust_certificate_key_store_url")!= null) {
        		trustCertificateKeyStoreUrl = String.valueOf(connectionJson.get("trust_certificate_key_store_url"));
        	}
        	if(connectionJson.containsKey("trust_certificate_key_store_password") && connectionJson.get("trust_certificate_key_store_password")!= null) {
        		trustCertificateKeyStorePassword = String.valueOf(connectionJson.get("trust_certificate_key_store_password"));
        	}
        	if(connectionJson.containsKey("verify_server_certificate") && connectionJson.get("verify_server_certificate")!= null) {
        		verifyServerCertificate =  Boolean.valueOf(String.valueOf(connectionJson.get("verify_server_certificate")));
        	}
        	if(connectionJson.containsKey("AuthScheme") && connectionJson.get("AuthScheme")!= null) {
        		authScheme = String.valueOf(connectionJson.get("AuthScheme"));
        	}
        	// Checked after AuthScheme, so auth_scheme wins when both keys are present.
        	if(connectionJson.containsKey("auth_scheme") && connectionJson.get("auth_scheme")!= null) {
        		authScheme = String.valueOf(connectionJson.get("auth_scheme"));
        	}
        	if(connectionJson.containsKey("authSettings") && connectionJson.get("authSettings")!= null) {
        		authSettings = String.valueOf(connectionJson.get("authSettings"));
        	}
        	if(connectionJson.containsKey("use_ssl") && connectionJson.get("use_ssl")!= null) {
        		useSSL = String.valueOf(connectionJson.get("use_ssl"));
        	}
        	if(connectionJson.containsKey("auth_database") && connectionJson.get("auth_database")!= null) {
        		authDatabase = String.valueOf(connectionJson.get("auth_database"));
        	}
        	if(connectionJson.containsKey("AzureTenantId") && connectionJson.get("AzureTenantId")!= null) {
        		tenantId = String.valueOf(connectionJson.get("AzureTenantId"));
        	}
        	if(connectionJson.containsKey("AzureClientId") && connectionJson.get("AzureClientId")!= null) {
        		clientId = String.valueOf(connectionJson.get("AzureClientId"));
        	}
        	if(connectionJson.containsKey("AzureClientSecret") && connectionJson.get("AzureClientSecret")!= null) {
        		clientSecret = String.valueOf(connectionJson.get("AzureClientSecret"));
        	}
        	if(connectionJson.containsKey("OAuthSecret") && connectionJson.get("OAuthSecret")!= null) {
        		oAuthSecret = String.valueOf(connectionJson.get("OAuthSecret"));
        	}
        	if(connectionJson.containsKey("verifierCode") && connectionJson.get("verifierCode")!= null) {
        		verifierCode = String.valueOf(connectionJson.get("verifierCode"));
        	}
        	if(connectionJson.containsKey("useSandbox") && connectionJson.get("useSandbox")!= null) {
        		useSandbox = String.valueOf(connectionJson.get("useSandbox"));
        	}
        	if(connectionJson.containsKey("loginURL") && connectionJson.get("loginURL")!= null) {
        		loginURL = String.valueOf(connectionJson.get("loginURL"));
        	}	
        	if(connectionJson.containsKey("AzureSubscriptionId") && connectionJson.get("AzureSubscriptionId")!= null) {
        		subscriptionId = String.valueOf(connectionJson.get("AzureSubscriptionId"));
        	}
        	if(connectionJson.containsKey("AzureResourceGroup") && connectionJson.get("AzureResourceGroup")!= null) {
        		resourceGroup = String.valueOf(connectionJson.get("AzureResourceGroup"));
        	}
        	if(connectionJson.containsKey("AzureWorkspace") && connectionJson.get("AzureWorkspace")!= null) {
        		workspace = String.valueOf(connectionJson.get("AzureWorkspace"));
        	}
        	if(connectionJson.containsKey("source_id") && connectionJson.get("source_id")!= null) {
            	sourceId = String.valueOf((connectionJson.get("source_id")));
            }
        	// Checked after source_id, so sourceId wins when both are given.
        	if(connectionJson.containsKey("sourceId") && connectionJson.get("sourceId")!= null) {
        		sourceId = String.valueOf((connectionJson.get("sourceId")));
            }
            if (connectionJson.containsKey("db_login") && connectionJson.get("db_login") != null) {
                userName = String.valueOf((connectionJson.get("db_login")));
            }
            if (connectionJson.containsKey("db_password") && connectionJson.get("db_password") != null) {
                password = String.valueOf((connectionJson.get("db_password")));
            }
            // Overrides db_login when both are present; the password keys below follow the same
            // order.
            if (connectionJson.containsKey("username") && connectionJson.get("username") != null) {
                userName = String.valueOf((connectionJson.get("username")));
            }
           
            if (connectionJson.containsKey("password") && connectionJson.get("password") != null) {
                password = String.valueOf((connectionJson.get("password")));
            }
            // Checked after AzureClientId, so clientId wins for the same field.
            if (connectionJson.containsKey("clientId") && connectionJson.get("clientId") != null) {
                clientId = connectionJson.get("clientId").toString();
            }
            if (connectionJson.containsKey("instance_name") && connectionJson.get("instance_name") != null) {
            	instance_name = connectionJson.get("instance_name").toString();
            }
            
            if (connectionJson.containsKey("secretKey") && connectionJson.get("secretKey") != null) {
            	secretKey = connectionJson.get("secretKey").toString();
            }
            if (connectionJson.containsKey("region") && connectionJson.get("region") != null) {
            	region = connectionJson.get("region").toString();
            }
            if (connectionJson.containsKey("glueCrawler") && connectionJson.get("glueCrawler") != null) {
            	glueCrawler = connectionJson.get("glueCrawler").toString();
            }
            if (connectionJson.containsKey("accessKey") && connectionJson.get("accessKey") != null) {
            	accessKey = connectionJson.get("accessKey").toString();
            }
            if (connectionJson.containsKey("host") && connectionJson.get("host") != null) {
                host = String.valueOf((connectionJson.get("host")));
            }
            if (connectionJson.containsKey("url") && connectionJson.get("url") != null) {
                url = String.valueOf((connectionJson.get("url")));
            }
            if (connectionJson.containsKey("port") && connectionJson.get("port") != null) {
                // A port already held by this instance is kept; only a port that
                // Util.isNullOrEmpty reports empty takes the JSON value.
                port =Util.isNullOrEmpty(port)? connectionJson.get("port").toString():port;
            }
            if (connectionJson.containsKey("database_sid") && connectionJson.get("database_sid") != null) {
                serviceId = String.valueOf((connectionJson.get("database_sid")));
            }
            if (connectionJson.containsKey("warehouse") && connectionJson.get("warehouse") != null) {
            	warehouse = String.valueOf((connectionJson.get("warehouse")));
            }
            if (connectionJson.containsKey("schema_names") && connectionJson.get("schema_names") != null) {
                schemaName = String.valueOf((connectionJson.get("schema_names")));

            }
            if(connectionJson.containsKey("http_path") && connectionJson.get("http_path") != null) {
            	httpPath = String.valueOf((connectionJson.get("http_path")));
            }
            if (connectionJson.containsKey("fileSystemPath") && connectionJson.get("fileSystemPath") != null) {
            	// The stored path is passed through CryptographicUtil.decrypt. If
            	// Util.isNullOrEmpty reports the result empty, the raw JSON text is used instead.
            	// Backslashes then become forward slashes, so C:\data\in becomes C:/data/in.
            	fileSystemPath = CryptographicUtil.decrypt(connectionJson.get("fileSystemPath").toString());
            	fileSystemPath =Util.isNullOrEmpty(fileSystemPath)? connectionJson.get("fileSystemPath").toString():fileSystemPath;
            	fileSystemPath = fileSystemPath.replace("\\","/");
            }
            if (connectionJson.containsKey("database") && connectionJson.get("database") != null) {
            	database = connectionJson.get("database").toString();
            }
            // Checked after database, so db_name wins when both keys are present.
            if (connectionJson.containsKey("db_name") && connectionJson.get("db_name") != null) {
            	database = connectionJson.get("db_name").toString();
            }
            if (connectionJson.containsKey("stagingBucket") && connectionJson.get("stagingBucket") != null) {
            	stagingBucket = connectionJson.get("stagingBucket").toString();
            }
            if (connectionJson.containsKey("s3StagingBucketfolderPath") && connectionJson.get("s3StagingBucketfolderPath") != null) {
            	s3StagingBucketfolderPath = connectionJson.get("s3StagingBucketfolderPath").toString();
            }
            if (connectionJson.containsKey("roleName") && connectionJson.get("roleName") != null) {
            	roleName = connectionJson.get("roleName").toString();
            }
            // Checked after roleName, so role_name wins.
            if (connectionJson.containsKey("role_name") && connectionJson.get("role_name") != null) {
            	roleName = connectionJson.get("role_name").toString();
            }
            if (connectionJson.containsKey("projectId") && connectionJson.get("projectId") != null) {
            	projectId = connectionJson.get("projectId").toString();
            }
            if (connectionJson.containsKey("datasetId") && connectionJson.get("datasetId") != null) {
            	datasetId = connectionJson.get("datasetId").toString();
            }
            if (connectionJson.containsKey("serviceAccountJWT") && connectionJson.get("serviceAccountJWT") != null) {
            	bigQueryJWT = connectionJson.get("serviceAccountJWT").toString();
            	// The JSON value is Base64 text; the decoded bytes become a String in the platform
            	// default charset.
            	byte[] valueDecoded= Base64.decodeBase64(bigQueryJWT);
            	bigQueryJWT = new String(valueDecoded);
            }
           
            if (connectionJson.containsKey("test_connection_query") && connectionJson.get("test_connection_query") != null) {
            	testConnectionQuery = connectionJson.get("test_connection_query").toString();
            }
            // A missing key turns into the text null through String.valueOf, which Boolean.valueOf
            // reads as false, so absence means this is not a test connection.
            Boolean isTestCon = Boolean.valueOf(String.valueOf(dataSourceInfoAndQueryObject.get("is_test_connection")));
            isTestConnection = isTestCon!=null ? isTestCon : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getTestConnectionString() {
		return testConnectionQuery;
	}

    /**
     * Raises the shared connection count before loading the driver, so the count goes up even if
     * connect then fails, and disconnect is what lowers it again. Subclasses supply the driver
     * class through getDriver and the URL through getURL.
     */
    public void connect() throws Exception {
        StatusUtil.incrementConnectionCount();
        Class.forName(getDriver());
        // DriverManager's login timeout is static, so this 10-second limit applies to every driver
        // in the JVM, not only this connection.
        DriverManager.setLoginTimeout(10);
        connection = DriverManager.getConnection(getURL(), userName, password);

    }

    /**
     * Runs the query on a new Statement over the open connection and returns all rows as
     * column-label maps; connect must have succeeded first.
     */
    public List<Map<String, Object>> performTestConnection(String query) throws Exception {
        ResultSet resultSet = connection.createStatement().executeQuery(query);
        return getHashMap(resultSet);
    }

    /**
     * Reads the whole result set into a list with one map per row. The maps are keyed by column
     * label and use 1-based column indexes. When two columns share a label, the later column
     * overwrites the earlier one in that row's map.
     */
    private List<Map<String, Object>> getHashMap(ResultSet rs) throws SQLException {

        List<Map<String, Object>> row = new ArrayList<>();
        ResultSetMetaData metaData = rs.getMetaData();
        int colCount = metaData.getColumnCount();
        while (rs.next()) {
            Map<String, Object> columns = new HashMap<>();
            for (int i = 1; i <= colCount; i++) {
                columns.put(metaData.getColumnLabel(i), rs.getObject(i));
            }
            row.add(columns);
        }
        return row;
    }

    /**
     * The connection argument is not used; only the given prepared statement runs.
     */
    public ResultSet getResultSet(Connection connection, PreparedStatement preparedStatement) throws SQLException {
        return preparedStatement.executeQuery();
    }

    /**
     * Picks the statement kind from sawsOperation. SP parses the query into a procedure call with
     * bound arguments. BW opens a plain Statement for batches. PL prepares the query text as a
     * call without parsing. Any other mode uses a PreparedStatement, scrollable only when a result
     * list is wanted and the type is neither Excel nor Snowflake.
     */
    public void prepareStatement(String query, boolean createResultList, String dbType) throws SQLException {
        if ("SP".equalsIgnoreCase(sawsOperation)) {
            prepareCallableStatement(query);
        }
        else if ("BW".equalsIgnoreCase(sawsOperation)) {
            statement = connection.createStatement();
            // Auto-commit is turned off so that executeBatch controls commit and rollback of the
            // whole batch.
            connection.setAutoCommit(false);
        }
        else if ("PL".equalsIgnoreCase(sawsOperation)) {
            callableStatement= connection.prepareCall(query);
        }
        else if (!( RefDBType.isExcel(dbType)||RefDBType.isSnowflake(dbType)) && createResultList) {
            // A scroll-insensitive, read-only cursor lets the rows be read more than once.
            preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
        } else {
            preparedStatement = connection.prepareStatement(query);
        }
    }


	/**
	 * Turns a call written inline, with its literal arguments, into a JDBC escape call with one
	 * placeholder per argument and binds those arguments. For example, CALL pkg.proc(1, 'abc',
	 * null) yields procName pkg.proc and three arguments, giving {call pkg.proc(?,?,?) }. Text
	 * without both parentheses is taken whole as the procedure name, with no arguments.
	 */
	public void prepareCallableStatement(String queryString) throws SQLException {
		String procName = null;
		String params = null;
		String[] paramsArray = new String[0];
		String query = !Util.isNullOrEmpty(queryString) ? queryString.replaceAll(",", "  ,") : "";
		// only the leading keyword goes; the name and the arguments keep their case
		query = query.trim().replaceFirst("(?i)^(call|execute)\\s+", "");
		// The name is the text before the first opening parenthesis, and the arguments are the
		// text up to the first closing parenthesis, split on commas; a comma or parenthesis inside
		// a quoted literal therefore splits the text as well.
		if (query.contains("(") && query.contains(")")) {
			procName = query.trim().substring(0, query.indexOf("("));
			params = query.trim().substring(query.indexOf("(") + 1, query.indexOf(")"));
			paramsArray = params.trim().split(",");
		} else
			procName = query;
		// Recorded so callers can learn how many placeholders the call has through
		// getInputParamsLength.
		inputParamsLength = paramsArray.length;
		StringBuilder procParam = new StringBuilder();
		for (int i = 0; i < paramsArray.length; i++) {
			// Every placeholder except the last is followed by a comma, so three arguments produce
			// ?,?,?.
			String paramPlaceHolder = i < paramsArray.length - 1 ? "?," : "?";
			procParam.append(paramPlaceHolder);
		}
		String proc = "{call " + procName + "(" + procParam + ") }";

		logger.debug(logFormat.getFormattedLog(), " Procedure executing ..... " + proc);
		callableStatement = connection.prepareCall(proc);
		setInputParams(paramsArray);
	}

	/**
	 * Binds each parsed argument to its 1-based position by its form. Empty or null text binds SQL
	 * NULL as a string. Digit-only text binds int or long, other numeric text binds double, and
	 * anything else binds a string.
	 */
	public void setInputParams(String[] paramsArray) throws SQLException {
		for (int i = 0; i < paramsArray.length; i++) {
			String val = paramsArray[i].trim();
			// Removes every double and single quote, so 'abc' binds as abc.
			val = val != null ? val.trim().replaceAll("[\"'']", "") : null;
			if (Util.isNullOrEmpty(val) || val.equalsIgnoreCase("null")) {
				callableStatement.setString(i + 1, null);
			} else if (!(val.contains(":x") || val.contains(":X"))) {
				if (NumberUtils.isDigits(val)) {
					long number = Long.parseLong(val);
					// A value that survives the cast to int unchanged binds as int. Otherwise it
					// binds as long, so 3000000000 becomes a long. Digit text beyond long range
					// makes Long.parseLong throw NumberFormatException.
					if (number == (int) number) {
						callableStatement.setInt(i + 1, (int) number);
					} else {
						callableStatement.setLong(i + 1, number);
					}
				} else if (NumberUtils.isNumber(val)) {
					callableStatement.setDouble(i + 1, Double.parseDouble(val));
				} else {
					callableStatement.setString(i + 1, val.trim());
				}
			}
		}
	}
	
	/**
	 * Merges a JSON array of key/value objects into either a connection string or a Properties
	 * object, returning the result. Any other type, or empty input, comes back unchanged.
	 */
	public Object addOptionalProps(String optionalParamsStringified, Object connectionStrOrProps) {
		Object processedObj = connectionStrOrProps;

		if (Util.isNullOrEmpty(optionalParamsStringified) || connectionStrOrProps == null) {
			logger.info("Optional Params or Connection Str/Props are null or empty.");
			return processedObj;
		}

		try {
			JSONArray optionalParams = JsonUtil.parseToJsonArray(optionalParamsStringified);
			if (isConnectionString(connectionStrOrProps)) {
				String connStr = String.valueOf(connectionStrOrProps);
				StringBuilder connStrBuilder = new StringBuilder(connStr);
				// The first added pair starts the query part with ? unless the string already has
				// one; later pairs use &. For example, host/db with keys ssl=true and tz=UTC
				// becomes host/db?ssl=true&tz=UTC.
				boolean isFirst = !connStr.contains("?");
				for (Object optionalParamObj : optionalParams) {
					JSONObject optionalParam = (JSONObject) optionalParamObj;
					String key = String.valueOf(optionalParam.get("key"));
					String value = String.valueOf(optionalParam.get("value"));
					
					// A key found anywhere in the string so far is skipped, including as part of a
					// longer word, so the first value given for a key is kept.
					if (key == null || key.isEmpty() || value == null || value.isEmpty() || connStrBuilder.toString().contains(key) ) {
						continue;
					}
					
					
					connStrBuilder.append(isFirst ? "?" : "&");
					connStrBuilder.append(key).append("=").append(value);
					isFirst = false;
				}
				
				processedObj = connStrBuilder.toString();
			} else if (isProperties(connectionStrOrProps)) {
				// The Properties object is changed in place, and put replaces any earlier value
				// for the same key.
				Properties props = (Properties) connectionStrOrProps;
				for (Object optionalParamObj : optionalParams) {
					JSONObject optionalParam = (JSONObject) optionalParamObj;
					String key = String.valueOf(optionalParam.get("key"));
					String value = String.valueOf(optionalParam.get("value"));
					if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
						continue;
					}
					props.put(key, value);
				}
				processedObj = props;
			}

		} catch (Exception e) {
			logger.error("Error while processing optional properties. Error: ", e.getMessage());
			e.printStackTrace();
		}

		return processedObj;
	}

	private boolean isConnectionString(Object connectionStrOrProps) {
		return connectionStrOrProps instanceof String;
	}

	private boolean isProperties(Object connectionStrOrProps) {
		return connectionStrOrProps instanceof Properties;
	}


    /**
     * The query argument is not used; the statement prepared by prepareStatement is what runs.
     */
    public ResultSet executeSelectQuery(String query) throws SQLException {
        return preparedStatement.executeQuery();
    }

    /**
     * execute returns true only when the first result is a result set; for an update count this
     * returns null.
     */
    public ResultSet executeProc(String query) throws SQLException {
        Boolean isResultset = callableStatement.execute();
        return isResultset ? callableStatement.getResultSet() : null;
    }
    
    /**
     * Runs the call prepared for PL mode and returns its update count.
     */
    public int executePLSQLBlock() throws SQLException {
        return callableStatement.executeUpdate();
    }

    public int getInputParamsLength() {
        return inputParamsLength;
    }
    
    /**
     * Runs the current prepared statement as an update and returns the affected row count.
     */
    public int executeWriteQuery() throws SQLException {
        return preparedStatement.executeUpdate();
    }

    // The queries of the batch, added again when a deadlock has rolled it back
    private JSONArray batchQueriesToRetry;

    /**
     * Allows three retries after a deadlock, so the batch is attempted at most four times.
     */
    public int[] executeBatch() throws SQLException, InterruptedException {
        return executeBatch(3);
    }

    /**
     * Runs the batch from addBatchQueries and commits it, which needs the auto-commit switch-off
     * done in BW mode. On a deadlock the method pauses, rolls back and re-adds the stored queries,
     * then calls itself with one retry fewer. Any other failure, or a deadlock once retries reach
     * zero, is thrown.
     */
    private int[] executeBatch(int deadlockRetries) throws SQLException, InterruptedException {

        int[] updateResults = null;
        try {
            updateResults = statement.executeBatch();
            connection.commit();
        } catch (Exception e) {
            String msg = ExceptionUtils.getRootCauseMessage(e);
            // ORA-00060: deadlock detected, retry after a short pause
            if (msg.contains("ORA-00060") && deadlockRetries > 0) {
                // The two-second pause comes before the rollback, giving the other session time to
                // finish.
                Thread.sleep(2000);
                connection.rollback();
                // Re-adding is needed because executing a batch clears the Statement's list of
                // queries; this call also stores the same array again for the next retry.
                addBatchQueries(batchQueriesToRetry);
                updateResults = executeBatch(deadlockRetries - 1);
            } else {
                throw e;
            }
        }
        return updateResults;
    }


    /**
     * Logs the rollback first, then undoes uncommitted work; a failure of the rollback itself is
     * only logged.
     */
    public void rollBack() {
        logger.error(logFormat.getFormattedLog(), "Error: batch roll backed ....... ");
        try {
            connection.rollback();
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), e.getMessage());
        }
    }
    
    /**
     * Adds the WRQRY text of each JSON object as a batch entry and keeps the array for deadlock
     * retries; a null array adds nothing. Entries that Util.isNotNullOrEmpty rejects are skipped.
     */
    public void addBatchQueries(JSONArray queries) throws SQLException {
    	int length = queries !=null?queries.size():0;
        batchQueriesToRetry = queries;
        StringBuilder batchQueries = new StringBuilder();
        for (int i = 0; i < length; i++) {
            JSONObject queryObject = (JSONObject) queries.get(i);
            String query = String.valueOf(queryObject.get("WRQRY"));
            if (Util.isNotNullOrEmpty(query)) {
                statement.addBatch(query);
                batchQueries.append(String.valueOf(queryObject.get("WRQRY"))).append(" \\n");
            }
        }
    }


    /**
     * Returns its input unchanged here.
     */
    public JSONObject executeQueryAndAppendResultTo(JSONObject dataSourceInfoAndQueryObject, boolean createResultList, ArrayList<String> resultList) {
        return dataSourceInfoAndQueryObject;
    }


    /**
     * Returns its input unchanged here.
     */
    public JSONObject executeSAPWriteQuery(JSONObject tempDebug, boolean createResultList, ArrayList<String> resultList) {
        return tempDebug;
    }
    
    /**
     * Closes the result set, statements and connection in that order. Each close sits in its own
     * try, so one failure does not stop the rest. The shared connection count is lowered once per
     * call, matching the raise in connect.
     */
    public void disconnect() {

        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
        	if (statement != null) {
        		statement.close();
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
        	if (callableStatement != null) {
        		callableStatement.close();
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusUtil.decrementConnectionCount();
        // Requests garbage collection and finalization; the JVM may treat both as hints.
        System.gc();
        System.runFinalization();

    }

    /**
     * 
     * @return database driver
     */
    public abstract String getDriver();

    /**
     * 
     * @return connection string
     */
    public abstract String getURL();

    

	/**
	 * These catalog methods return null here.
	 */
	public ResultSet getTableCatalog() throws SQLException {
		return null;
	}

	public ResultSet getColumnCatalog() throws SQLException {
		return null;
	}

	public ResultSet getPrimaryKeyCatalog() throws SQLException {
		return null;
	}

	public ResultSet getForeignKeyCatalog() throws SQLException {
		return null;
	}
	
	/**
	 * Does nothing here.
	 */
	public void cleanCDataCache() throws SQLException {};


	/**
	 * Returns null here regardless of catalogType.
	 */
	public ResultSet executeCatalog(String catalogType) throws SQLException  {
		// to be implemented by sub classes
		return null;
	}
	
	 /**
	  * Runs whatever prepareStatement made for the same mode, so both calls need the same
	  * sawsOperation. SP goes through executeProc and can return null; every other mode runs the
	  * prepared query.
	  */
	 public ResultSet executeStatement(String query) throws SQLException {
		 if ("SP".equalsIgnoreCase(sawsOperation)) {
	            return executeProc(query);
	        } 
		 else
	        return executeSelectQuery(query);
	    }

	


}
