/*
 * Talks to configured data sources over JDBC to test connections, run a two-step OAuth handshake,
 * and list databases and schemas as JSON. Connection tests and listings build a DataSource through
 * the injected factory, connect, and always disconnect in a finally block. The OAuth and dataset
 * methods instead load a driver class and open a DriverManager connection configured through
 * Properties. getDatabases and getSchemas first post the connection JSON to a metadata endpoint to
 * obtain the SQL, then run it through getQueryResultsFromJDBC. Most failures are caught and
 * returned as status fields or empty JSON rather than thrown.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksNativeSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.InMemoryProps;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;
import com.tordetro.websocket.ConnectionManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DataSourceConnectionService {
	
	private static final CustomLogger logger = CustomLogger.getLogger(DataSourceConnectionService.class);

	@Autowired
	private DataSourceFactory dataSourceFactory;

	/**
	 * The OAuth redirect target is passed to the driver as CallbackURL in both getVerifierCode and
	 * authenticate.
	 */
	@Value("${url.verifier_code}")
	private String verifierCodeUrl;
	
	/**
	 * This URL template contains a "{srcId}" placeholder that getMetadataQuery fills for each
	 * request.
	 */
	@Value("${post.metadata_query.api}")
	private String metadataQueryUrl;
	
	/**
	 * Points to a "cdata" folder under the working directory and ends with a separator, so names
	 * such as "auth-12.txt" can be appended directly.
	 */
	private static final String PARENT_DIR = System.getProperty("user.dir") + File.separator + "cdata" + File.separator;

	/**
	 * Returns "SUCCESS" only when connect completes. Disconnect runs even if connect throws, and
	 * any exception, including one from the factory, yields "ERROR".
	 */
	public String performTestConnection(JSONObject data, LogFormat logFormat) {
		String response = "";
		try {

			DataSource dataSource = dataSourceFactory.getDataSource(String.valueOf(data.get("sourceType")), data, false, logFormat);
			try {
				dataSource.connect();
			} finally {
				dataSource.disconnect();
			}
			response = "SUCCESS";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error Trace : ", e);
			response = "ERROR";
		}
		return response;
	}
	
	/**
	 * Keeps exactly one slash before the token path: a login URL ending in "/" gets
	 * "services/oauth2/token" appended, and any other URL gets "/services/oauth2/token".
	 */
	private String getOauthTokenAccessURL(String loginURL) {
		String url = "";
		if(loginURL.endsWith("/")) {
			url = loginURL + "services/oauth2/token";
		} else {
			url = loginURL + "/services/oauth2/token";
		}
		return url;
	}

	/**
	 * First OAuth step: with InitiateOAuth OFF, the driver's GetOAuthAuthorizationURL procedure
	 * returns the URL the user must open. The connectionId is sent as State so the later callback
	 * can be matched to this connection. A missing key becomes the text "null" through
	 * String.valueOf.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getVerifierCode(JSONObject data) {
		JSONObject result = new JSONObject();
		try {
			String clientId = String.valueOf(data.get("clientId"));
			String secretKey = String.valueOf(data.get("secretKey"));
			String connectionPrefix = String.valueOf(data.get("connectionPrefix"));
			String driverClassName = String.valueOf(data.get("driverClassName"));
			String sourceId = String.valueOf(data.get("sourceId"));
			String sourceType = String.valueOf(data.get("sourceType"));
			String connectionId = String.valueOf(data.get("connectionId"));
			
			// Loading the class named in the request makes the driver available to DriverManager
			// before getConnection.
			Class.forName(driverClassName);
			Properties props = new Properties();
			props.setProperty("InitiateOAuth", "OFF");
			props.setProperty("OAuthClientId", clientId);
			props.setProperty("OAuthClientSecret", secretKey);
			props.setProperty("OEMKey", InMemoryProps.CDATA_OEM_KEY);
			
			/* ZOHO CRM as Data Source */
			if(sourceType.equals("ZHO")) {
				props.setProperty("API Domain", "https://www.zohoapis.com");
			}
			
			/* Salesforce as source & Production or Sandbox environment , to identify, we need below properties */
			if("SLF".equalsIgnoreCase(sourceType)) {
				String useSandbox = String.valueOf(data.get("useSandbox"));
				if("true".equalsIgnoreCase(useSandbox)) {
					String loginURL = String.valueOf(data.get("loginURL"));
					props.setProperty("useSandbox", "true");
					props.setProperty("LoginURL", loginURL);
					props.setProperty("OAuthAccessTokenURL", getOauthTokenAccessURL(loginURL));
				}
			}
			
			props.setProperty("Logfile", PARENT_DIR +"log.txt");
			props.setProperty("Verbosity", "1");

			// The URL is only the prefix plus ":", so every setting reaches the driver through
			// props.
			Connection conn = DriverManager.getConnection(connectionPrefix + ":" , props);

			CallableStatement cstmt = conn.prepareCall("GetOAuthAuthorizationURL");
			cstmt.setString("CallbackURL", verifierCodeUrl);
			cstmt.setString("State", connectionId);
			cstmt.execute();
			ResultSet rs = cstmt.getResultSet();
			// Only the first row's first column is read, and that value is taken as the
			// authorization URL.
			rs.next();
			result.put("status", "SUCCESS");
			result.put("url", rs.getString(1));
			rs.close();

			cstmt.close();
			conn.close();
			
		} catch (Exception e) {
			result.put("status", "FAILED");
			result.put("error", e.getLocalizedMessage());
			logger.error("exception: ", e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Second OAuth step: the driver exchanges the verifier code and, under REFRESH, writes tokens
	 * to a settings file for this source, which is then read back as authSettings. Status stays
	 * "FAILED" and authSettings stays "" unless every step succeeds, and the finally block always
	 * adds both keys.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject authenticate(JSONObject data) {
		String status = "FAILED";
		String authSettings = "";
		JSONObject response = new JSONObject();
		try {
			String clientId = String.valueOf(data.get("clientId"));
			String secretKey = String.valueOf(data.get("secretKey"));
			String connectionPrefix = String.valueOf(data.get("connectionPrefix"));
			String driverClassName = String.valueOf(data.get("driverClassName"));
			String sourceId = String.valueOf(data.get("sourceId"));
			String  sourceType = String.valueOf(data.get("sourceType"));
				
			String verifierCode = String.valueOf(data.get("verifierCode"));
			String settingsLocation = PARENT_DIR + "auth-" + sourceId + ".txt";
			// An earlier settings file is removed so the content read back comes only from this
			// exchange.
			FileUtil.deleteFileIfExists(settingsLocation);
			
			Class.forName(driverClassName);
			Properties props = new Properties();
			props.setProperty("OAuthClientId", clientId);
			props.setProperty("OAuthClientSecret", secretKey);
			props.setProperty("OEMKey", InMemoryProps.CDATA_OEM_KEY);
			props.setProperty("OAuthVerifier", verifierCode);
			props.setProperty("OAuthSettingsLocation", settingsLocation);
			props.setProperty("InitiateOAuth", "REFRESH");
			props.setProperty("CallbackURL", verifierCodeUrl);
			props.setProperty("Logfile", PARENT_DIR + "/logs/cdata-logs.txt");
			props.setProperty("Verbosity", "1");
			props.setProperty("SessionTimeout", "0");
			// Asks the driver to connect as soon as the connection opens, because the connection
			// is closed right after without running any statement.
			props.setProperty("Other", "ConnectOnOpen=True;");
			
			/* Salesforce as source & Production or Sandbox environment , to identify, we need below properties */
			if("SLF".equalsIgnoreCase(sourceType)) {
				String useSandbox = String.valueOf(data.get("useSandbox"));
				if("true".equalsIgnoreCase(useSandbox)) {
					String loginURL = String.valueOf(data.get("loginURL"));
					props.setProperty("useSandbox", "true");
					props.setProperty("LoginURL", loginURL);
					props.setProperty("OAuthAccessTokenURL", getOauthTokenAccessURL(loginURL));
				}
			}
			System.out.println("SETTINGS LOCATION = " + settingsLocation);
			Connection conn = DriverManager.getConnection(connectionPrefix + ":" ,  props);
			
			conn.close();
			// The settings file is read only after close, once the driver has finished with it.
			authSettings = getSettingsFileContent(settingsLocation);
			status = "SUCCESS";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception: ", e);
		} finally {
			response.put("status", status);
			response.put("authSettings", authSettings);
		}
		return response;
	}

	/**
	 * Returns "" when the file is absent. On an error it returns the exception message instead of
	 * file content.
	 */
	public String getSettingsFileContent(String filePath) {
		String response = "";
		try {
			File settingsFile = new File(filePath);
			System.out.println("Settings File exists or not ? " + settingsFile.exists());
			if (settingsFile.exists()) {
				response = FileUtil.readDataFromFile(filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = e.getMessage().toString();
		}
		return response;
	}
	
	/**
	 * The argument is a Base64-encoded service-account JSON, and its project_id key names the
	 * project. Every call reuses the same auth-temp.txt settings file and deletes it first. On
	 * failure the result holds only an "exception" key.
	 */
	public JSONObject getGBQDatasets(String bigQueryJWT) {
		JSONObject response = null;
		String authFilePath = PARENT_DIR + "auth-temp.txt";

		Connection connection = null;
		try {
			Statement st;

			// Decode the JWT and convert the JSON to Map
			byte[] valueDecoded= Base64.decodeBase64(bigQueryJWT);
			bigQueryJWT = new String(valueDecoded);
			ObjectMapper mapper = new ObjectMapper();
			// If project_id is missing, setProperty receives null, and Properties throws
			// NullPointerException, which the catch turns into the exception response.
			Map<String, String> jwtMap = mapper.readValue(bigQueryJWT, Map.class);

			Class.forName("cdata.jdbc.googlebigquery.GoogleBigQueryDriver");

			Properties props = new Properties();

			// Set the Project ID (Refer to developers console) to project id.
			props.setProperty("ProjectId", jwtMap.get("project_id"));
			// Set AuthScheme to indicate JWT authentication is to be used.
			props.setProperty("AuthScheme", "OAuthJWT");
			props.setProperty("InitiateOAuth", "GETANDREFRESH");
			// Set CertType to GOOGLEJSONBLOB file.
			props.setProperty("OAuthJWTCertType", "GOOGLEJSONBLOB");
			// Set JWTCert to the decoded JSON blob
			props.setProperty("OAuthJWTCert", bigQueryJWT);

			// Location of the OAuth settings file
			props.setProperty("OAuthSettingsLocation", authFilePath);
			// Timeout of 10 seconds
			props.setProperty("Timeout", "10");
			props.setProperty("OEMKey", InMemoryProps.CDATA_OEM_KEY);
			props.setProperty("Logfile", PARENT_DIR + "log.txt");
			props.setProperty("Verbosity", "1");
			props.setProperty("Other", "ConnectOnOpen=True;");
			
			// Remove any previous OAuth settings file
		 	File authFile = new File(authFilePath);
			if (authFile.exists()) {
				authFile.delete();
			}

			connection = DriverManager.getConnection("jdbc:googlebigquery:", props);

			st = connection.createStatement();
			// Clears cached metadata so the dataset listing is queried again rather than served
			// from the cache.
			st.executeUpdate("RESET SCHEMA CACHE");
			ResultSet rs = st.executeQuery("Select * from Datasets");
			// ResultSet2JSONObject receives the set already on its first row, the same as in
			// getQueryResultsFromJDBC.
			rs.next();
			response = new JsonUtil().ResultSet2JSONObject(rs, false);
		} catch (Exception e) {
			
			e.printStackTrace();
			logger.error(e);

			response = new JSONObject();
			response.put("exception", e.getMessage());
		} finally {
			// closing the connection closes its statement and result set
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		return response;
	}

	
	/**
	 * Substitutes srcId into the URL, so 7 turns "{srcId}" into "7". It posts the connection JSON,
	 * parses the reply as an array, and returns TARGET_QUERY from the first element. Any failure
	 * is logged and yields "".
	 */
	public String getMetadataQuery(JSONObject connectionJson, int srcId, LogFormat logFormat) {
		String query = "";
		try {
			String API_key = FileUtil.getAPIkey();

			// modify url for metadata query post api
			String metadataQueryUrlModified = metadataQueryUrl.replace("{srcId}", String.valueOf(srcId));
			// Execute Post api request
			String queryResponse = TLSHttpsRequestor.executePost(metadataQueryUrlModified, connectionJson.toJSONString(), API_key, logFormat);
			JSONArray queryResponseArray=JsonUtil.parseToJsonArray(queryResponse);
			JSONObject responseObject = (JSONObject) queryResponseArray.get(0);
			query = (String) responseObject.get("TARGET_QUERY");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(),"Error Trace : ", e);
		}
		return query;
	}

	/**
	 * When getMetadataQuery returns "", the JDBC step fails and the response stays empty JSON. For
	 * Databricks types the websocket still receives it, with status_code 500.
	 */
	public JSONObject getDatabases(String data, int srcId, LogFormat logFormat){
		JSONObject response = new JSONObject();

		try {
			// data is JSON
			JSONObject connectionJson = JsonUtil.parseToJsonObject(data);
			// get metadata query
			String query = getMetadataQuery(connectionJson, srcId, logFormat);
			// JDBC connection code to execute connection
			response = getQueryResultsFromJDBC(query, connectionJson, logFormat);
			
			String sourceType = (String) connectionJson.get("source_type");
			if(RefDBType.isDatabricks(sourceType)) {
				this.sendGetDatabasesResponseToWebsocket(response, connectionJson);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog()," Error Trace : " ,e);
		}
		return response;
	}
	
	
	/**
	 * Fills "$DB_NAME$" from db_name before running the query. A missing db_name makes replace
	 * throw, leaving the empty JSON response.
	 */
	public JSONObject getSchemas(String data, int srcId, LogFormat logFormat){
		JSONObject response =  new JSONObject();

		try {
			// convert string to JSON
			JSONObject connectionJson = JsonUtil.parseToJsonObject(data);
			// get query
			String query = getMetadataQuery(connectionJson, srcId, logFormat);
			// get db_name
			if(query.contains("$DB_NAME$")) {
				String db_name = (String) connectionJson.get("db_name");
				query = query.replace("$DB_NAME$", db_name);
			}
			// JDBC connection code to execute connection
			response = getQueryResultsFromJDBC(query, connectionJson, logFormat);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog()," Error Trace : " , e);
		}
		return response;
	}
	
	
	/**
	 * Runs one query and converts the rows to JSON, disconnecting in the finally block once the
	 * source is created. Any error leaves an empty object unless the Oracle-style fallback
	 * applies.
	 */
	public JSONObject getQueryResultsFromJDBC(String query, JSONObject connectionJson, LogFormat logFormat) {
		JSONObject response = new JSONObject();
		DataSource dataSource = null;
		try {

			String sourceType = (String) connectionJson.get("source_type");

			// connectWithNativeDatabricks throws on failure, so the JDBC connection is then
			// skipped and the catch handles the error.
			if(RefDBType.isDatabricks(sourceType)) {
				this.connectWithNativeDatabricks(connectionJson, logFormat);
			}
			
			
			dataSource = dataSourceFactory.getDataSource(String.valueOf(sourceType), connectionJson, false, logFormat);
			dataSource.connect();
			
			logger.info(logFormat.getFormattedLog(), "Connection successful.");

			Connection connection = dataSource.connection;

			Statement st = connection.createStatement();

			ResultSet rs = st.executeQuery(query);
			boolean results_exist = rs.next();
			
			// An empty result is treated as an error so it reaches the catch, where only the "ORC"
			// fallback can still produce rows.
			if (results_exist == false) {
				throw(new Exception("Result Set is empty."));
			}

			response = new JsonUtil().ResultSet2JSONObject(rs, false);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(),"ERROR TRACE : ", e);
			
			String sourceType = (String) connectionJson.get("source_type");
			// When the metadata table is missing for "ORC", a single schema named after the
			// upper-cased db_login is built, so "app_user" becomes "APP_USER".
			if(sourceType.equalsIgnoreCase("ORC") && e.getMessage().contains("table or view does not exist")) {
				response.put("resultCount", 1);
				response.put("keysOrder", new String[]{"SCHEMA_NAME"});
				JSONObject result = new JSONObject();
				result.put("schema_name", connectionJson.get("db_login").toString().toUpperCase());
				response.put("results", new JSONObject[] {result});
				response.put("errors", new String[]{});
			} 
		} finally {
			if (dataSource != null) {
				dataSource.disconnect();
				logger.info(logFormat.getFormattedLog(), "Connection terminated.");
			}
		}
		return response;
	}

	/**
	 * Skips the native check for AzureServicePrincipal when OAuthSecret is absent or empty.
	 * Otherwise it connects a "DBN" source and runs a sample query only when warehouses are
	 * present in the HTTP path. Exceptions propagate to the caller after disconnect.
	 */
	public void connectWithNativeDatabricks(JSONObject connectionJson, LogFormat logFormat) throws Exception {
		
		if ("AzureServicePrincipal".equalsIgnoreCase(String.valueOf(connectionJson.get("AuthScheme")))
				&& !(connectionJson.containsKey("OAuthSecret") && Util.isNotNullOrEmpty(String.valueOf(connectionJson.get("OAuthSecret"))))){
			return;
		}
		
		
		DataSource dataSourceNative = dataSourceFactory.getDataSource("DBN", connectionJson, false, logFormat);
		DatabricksNativeSource databricksSource = (DatabricksNativeSource) dataSourceNative;
		try {
			databricksSource.connect();
			if(databricksSource.isWarehousesExistsInHttpPath()) {
				databricksSource.executeSampleQuery();
			}
		} finally {
			dataSourceNative.disconnect();
		}
	}

	/**
	 * Returns the browser connection id with the result. The status is 500 when the response is
	 * empty, lacks "results", or has an empty results array, and 200 otherwise.
	 */
	private void sendGetDatabasesResponseToWebsocket(JSONObject response, JSONObject connectionJson) {

		//Put back browser connection id
		response.put("browser_websocket_connection_id", connectionJson.get("browser_websocket_connection_id"));
		
		
		//Put Status code
		if(response.isEmpty() || !response.containsKey("results") || ((JSONArray) response.get("results")).isEmpty()) {
			response.put("status_code", 500);
		} else {
			response.put("status_code", 200);
		}
		
		//Create Websocket message
		JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("context", "authenticate");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("type", "getDatabases");
        websocketMessage.put("message", response);
		logger.info("Sending websocket message...",	websocketMessage.toJSONString());
		// Delivery and retries are handled by ConnectionManager.
		ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
		
	}
}
