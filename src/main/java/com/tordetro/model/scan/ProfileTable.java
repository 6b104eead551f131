/*
 * Profiles one database table as a Runnable task. It builds quoted SQL from the configured query
 * templates, submits each query as a QueryExecutor callable to a shared ExecutorService, and folds
 * the results back into the table's profile JSON. Work runs in two rounds, because the detailed
 * per-column queries (categories, histograms, patterns) need the counts and min/max values that
 * the first round writes into each column's JSON. The column objects are the same ones held under
 * "cols" in profileJson, so every merged result appears in the metadata file written at the end.
 * Sample rows and that metadata file are written under a per-execution folder and uploaded to S3,
 * and a counter shared across table tasks is decremented to report progress.
 */
package com.tordetro.model.scan;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.rule.TemplateQueries;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.GzipUtil;
import com.tordetro.util.MultipartFileUploader;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;

import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each instance holds the whole state of a single table's run: the pending futures, the collected
 * results and the profile JSON it changes in place.
 */
public class ProfileTable implements Runnable {

	private final static CustomLogger logger = CustomLogger.getLogger(ProfileTable.class);
	private DataSourceFactory dataSourceFactory;
	private String updateSerializationLibURL;
	/**
	 * Own copy of the scan metadata. The constructor copies only the top-level entries into it
	 * (HashMap.putAll), so nested objects such as the connection config stay shared with the
	 * caller's map.
	 */
	JSONObject scanSourceMetaData = new JSONObject();
	JSONObject connectionInfo;
	ExecutorService executorService;
	/**
	 * queriesTemplate holds the whole template set; catalogQueries and profileQueries are its
	 * "catalog" and "profile" sections.
	 */
	JSONObject catalogQueries, profileQueries, queriesTemplate, columnsMetaData, constraintsMetaData, tablesMetaData;
	JSONArray catalogResultsJsonArray;
	JSONObject profileJson;
	String tableName;
	/**
	 * columns maps each column key to its column JSON and is the same object as profileJson's
	 * "cols", so writes here change profileJson. columnDataTypes maps an upper-cased database type
	 * name to a group code such as NUM, DTE or BOL.
	 */
	JSONObject columns, columnDataTypes;
	String escapeChar;
	JSONArray queryResultsJsonArray;
	/**
	 * Futures of the queries submitted in the current round. getQueryResults drains them into
	 * queryResultsJsonArray, and the second round replaces both with fresh lists.
	 */
	List<Future<JSONObject>> futureResults;

	/**
	 * Per-group template sets taken from the profile section, each keyed by query purpose, such as
	 * "BASE_PRF" or "data_profile.cat_stats.categories".
	 */
	JSONObject numberTypeColProfileQueries, dateTypeColProfileQueries, stringTypeColumnProfileQueries,
			boolTypeColumnProfileQueries;

	String executionId;
	JSONObject S3PreSignedURLInfo;
	/**
	 * tableNameWithSchema is the plain "schema.table" form used for file names and the reported
	 * table name; modifiedTableNameWithSchema is the quoted form substituted into SQL.
	 */
	String baseFilePath, schemaName, tableNameWithSchema, modifiedTableNameWithSchema;
	/**
	 * Distinct-count thresholds: a column gets a categories query when its count_distinct is at
	 * most categoryUniqueCount, and a patterns query when its count_distinct is strictly below
	 * patternCount.
	 */
	Integer categoryUniqueCount, patternCount;
	String sourceType, sampleDataOutputFile;
	JSONObject sampleDataJson, connectorDetails;
	LogFormat logFormat;
	/**
	 * Shared across all table tasks; each finished task decrements it once, and the total minus
	 * the remaining count gives the progress shown in the log.
	 */
	AtomicInteger remainingTableCount;
	int totalTableCount;
	/**
	 * Reads every setting out of the scan metadata up front. A missing "queries_template",
	 * "profile" section, "category_count" or "pattern_count" therefore throws here, before any
	 * query runs.
	 */
	public ProfileTable(JSONObject scanSourceMetaData, DataSourceFactory dataSourceFactory, JSONObject profileJson, ExecutorService executorService,
			int totalTableCount, AtomicInteger remainingTableCount, String updateSerializationLibURL, LogFormat logFormat) {
		this.scanSourceMetaData.putAll(scanSourceMetaData);
		this.dataSourceFactory = new DataSourceFactory();
		this.connectionInfo = (JSONObject) this.scanSourceMetaData.get("connection_config");
		this.profileJson = profileJson;
		this.escapeChar = String.valueOf(this.scanSourceMetaData.get("escape_char"));
		this.schemaName = String.valueOf(this.profileJson.get("table_schem"));
		this.queriesTemplate = (JSONObject) this.scanSourceMetaData.get("queries_template");
		this.catalogQueries = (JSONObject) this.queriesTemplate.get("catalog");
		this.profileQueries = (JSONObject) this.queriesTemplate.get("profile");
		this.columnDataTypes = (JSONObject) this.scanSourceMetaData.get("datatype_map");
		this.connectorDetails = (JSONObject) this.scanSourceMetaData.get("connector_details");
		this.tableName  = String.valueOf(this.profileJson.get("table_name"));
		// Adds the schema only when the table name does not already carry it: schema "sales" with
		// table "orders" gives "sales.orders", while table "sales.orders" stays as it is.
		this.tableNameWithSchema = (Util.isNotNullOrEmpty(this.schemaName) && ! this.tableName.startsWith(this.schemaName + ".")) ? this.schemaName + "." + this.tableName : this.tableName;
		this.modifiedTableNameWithSchema = ProfileTable.modifyTableName(schemaName,this.tableName,escapeChar);
		this.columns = (JSONObject) this.profileJson.get("cols");
		this.queryResultsJsonArray = new JSONArray();
		this.futureResults = new ArrayList<>();
		this.sourceType  = (String) this.scanSourceMetaData.get("source_type");
		this.numberTypeColProfileQueries = (JSONObject) this.profileQueries.get("NUM");
		this.stringTypeColumnProfileQueries = (JSONObject) this.profileQueries.get("STR");
		this.dateTypeColProfileQueries = (JSONObject) this.profileQueries.get("DTE");
		this.boolTypeColumnProfileQueries = (JSONObject) this.profileQueries.get("BOL");
		this.executionId = String.valueOf(this.scanSourceMetaData.get("execution_id"));
		this.S3PreSignedURLInfo = (JSONObject)this.scanSourceMetaData.get("s3_pre_signed_post_url");
		// Every output file for this execution goes into one folder, so tables of the same
		// execution share it and are told apart by the cleaned table name in each file name.
		this.baseFilePath = "./scan_output/" + executionId + "/";
		this.categoryUniqueCount = Integer.valueOf(this.scanSourceMetaData.get("category_count").toString());
		this.patternCount = Integer.valueOf(this.scanSourceMetaData.get("pattern_count").toString());
		this.executorService = executorService;
		this.remainingTableCount = remainingTableCount;
		this.totalTableCount = totalTableCount;
		this.updateSerializationLibURL = updateSerializationLibURL;
		this.logFormat = logFormat;
		// Must run before any result processing, since the processing code reads cat_stats,
		// num_stats and the other sub-objects out of each column's data_profile and would fail if
		// they were absent.
		this.createColumsProfilingSubObjects();
	}

	/**
	 * Steps run strictly in sequence on this thread, and each round blocks until its queries
	 * finish. The counter is decremented only after both uploads, so the progress log counts fully
	 * finished tables: with 5 tables and 3 remaining after the decrement, the log shows 2/5.
	 */
	@Override
	public void run() {

		logger.debug(logFormat.getFormattedLog(), "Profiling started for : " + this.tableName);

		// Run serialization update only for AS3 sources
		if (this.sourceType.equals("AS3")){
			String db_name = (String) this.connectionInfo.get("database");
			String s3_staging = (String) this.connectionInfo.get("stagingBucket");
			String region = (String) this.connectionInfo.get("region");
			String accessKey = (String) this.connectionInfo.get("accessKey");
			String secretKey = (String) this.connectionInfo.get("secretKey");
			String API_key = FileUtil.getAPIkey();
			JSONObject json_obj = new JSONObject();
			json_obj.put("region", region);
			json_obj.put("db_name", db_name);
			json_obj.put("s3_staging", "s3://" + s3_staging + "/");
			json_obj.put("table_name", this.tableName);
			TLSHttpsRequestor.executePost(this.updateSerializationLibURL, json_obj.toJSONString(), API_key, accessKey, secretKey, logFormat);
		}

		// Order matters: the first round fills sampleDataJson and stores the counts and min/max
		// values that the second round and the sample upload read.
		executeBaseProfileQueries();
		executeProfilingSecondRound();
		uploadSampleDataToS3();
		uploadTableJsonToS3();

		logger.info(logFormat.getFormattedLog(), "Profiling completed for : " + this.tableName);
		remainingTableCount.decrementAndGet();
		int profiledTableCount = totalTableCount - remainingTableCount.intValue();
		logger.info(logFormat.getFormattedLog(), "Profiled tables : ", profiledTableCount, "/", totalTableCount);
	}

	/**
	 * Writes the sample rows gathered in round one. When is_on_prem_saws is true, the rows are
	 * encrypted and only written locally; otherwise they are written as plain JSON, gzipped to a
	 * ".gz" copy and uploaded with the pre-signed POST info. Any exception is logged and
	 * swallowed, including the one raised when sampleDataJson is null because no sample result
	 * came back, so the metadata upload still runs.
	 */
	private void uploadSampleDataToS3() {
		try{
			// Boolean.valueOf gives true only for the text "true" in any letter case; any other
			// text gives false, and a missing key throws on toString and lands in the catch.
			Boolean isOnPremSAWS = Boolean.valueOf(connectorDetails.get("is_on_prem_saws").toString());
			if(isOnPremSAWS){
				this.sampleDataOutputFile = this.baseFilePath + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_sample_data.json";

				JSONArray resultsArray = (JSONArray) sampleDataJson.get("results");
				String encryptedDataString = CryptographicUtil.encrypt(resultsArray.toJSONString());

				FileUtil.writeToFileIfNotExists(this.sampleDataOutputFile, encryptedDataString);
				logger.info(logFormat.getFormattedLog(), "Sample data file created. File path :", this.sampleDataOutputFile);
			}
			else{
				this.sampleDataOutputFile = this.baseFilePath + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_sample_data.json";
				JSONArray resultsArray = (JSONArray) sampleDataJson.get("results");


				// Write JSONArray's content to a file if it doesn't exist
				FileUtil.writeToFileIfNotExists(this.sampleDataOutputFile, resultsArray.toJSONString());

				String gzFilePath = this.sampleDataOutputFile.trim().concat(".gz");
				GzipUtil.convertJsonToGz(this.sampleDataOutputFile, gzFilePath);
				MultipartFileUploader.uploadFileToS3(gzFilePath, this.S3PreSignedURLInfo, logFormat);

				logger.info(logFormat.getFormattedLog(), "Sample data file uploaded to S3. File name :", getFileName(gzFilePath));
			}
		}
		catch (Exception e){
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error found while processing sample data. ", e.getMessage());
		}
	}

	/**
	 * Returns the last path element: "out/run1/t1_input.json" gives "t1_input.json". A null path
	 * gives an empty string.
	 */
	public static String getFileName(String filePath) {

		String fileName = "";
		// Check if the file path is not null
		if (filePath != null) {
			// Create a Path object from the file path
			Path path = Paths.get(filePath);

			// Get the file name
			fileName = path.getFileName().toString();
		}

		return fileName;
	}

	/**
	 * Builds the quoted "schema.table" used in SQL. A table name that already starts with the
	 * schema, or any dotted name when Util reports the schema empty, is split at its dots and the
	 * first two parts are used. Schema "sales" with "sales.orders" and escape "doublequotes"
	 * yields "sales"."orders". Each part is wrapped in the chosen quote with inner closing quotes
	 * doubled, and an unknown escape keyword leaves the parts unquoted. Any exception returns an
	 * empty string.
	 */
	private static String modifyTableName(String schemaName, String tableName, String escapeChar) {
		try {
			boolean isSchemaNull = Util.isNullOrEmpty(schemaName);
			// Split a schema-qualified table name into schema and table parts
			if( ( isSchemaNull || tableName.startsWith( schemaName	+ ".")) && tableName.contains(".")) {
				String[] splittedTableName = tableName.split("\\.");
				schemaName = splittedTableName[0];
				tableName = splittedTableName[1];
				isSchemaNull = false;
			}
			if (escapeChar.equalsIgnoreCase("squarebrackets")) {
				schemaName = '[' + escapeIdentifier(schemaName, "]") + ']';
				tableName = '[' + escapeIdentifier(tableName, "]") + ']';
			} else if (escapeChar.equalsIgnoreCase("backtick")) {
				schemaName = '`' + escapeIdentifier(schemaName, "`") + '`';
				tableName = '`' + escapeIdentifier(tableName, "`") + '`';
			} else if (escapeChar.equalsIgnoreCase("doublequotes")) {
				schemaName = '"' + escapeIdentifier(schemaName, "\"") + '"';
				tableName = '"' + escapeIdentifier(tableName, "\"") + '"';
			} else if (escapeChar.equalsIgnoreCase("singlequotes")) {
				schemaName = "'" + escapeIdentifier(schemaName, "'") + "'";
				tableName = "'" + escapeIdentifier(tableName, "'") + "'";
			}
			// If no schema was given or found in the name, only the quoted table name is returned.
			return isSchemaNull ? tableName : schemaName + "." +  tableName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Applies the same quoting as modifyTableName to one column name. With "backtick", my`col
	 * becomes `my``col`; an unknown escape keyword returns the name unchanged.
	 */
	private static String modifyColName(String colName, String escapeChar) {
		try {
			if (escapeChar.equalsIgnoreCase("squarebrackets")) {
				colName = '[' + escapeIdentifier(colName, "]") + ']';
			} else if (escapeChar.equalsIgnoreCase("backtick")) {
				colName = '`' + escapeIdentifier(colName, "`") + '`';
			} else if (escapeChar.equalsIgnoreCase("doublequotes")) {
				colName = '"' + escapeIdentifier(colName, "\"") + '"';
			} else if (escapeChar.equalsIgnoreCase("singlequotes")) {
				colName = "'" + escapeIdentifier(colName, "'") + "'";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return colName;
	}

	/**
	 * Doubling the closing quote is the standard SQL way to put that character inside a quoted
	 * identifier: with "]", the name a]b becomes a]]b, which the caller wraps as [a]]b]. A null
	 * name stays null.
	 */
	private static String escapeIdentifier(String name, String closingQuote) {
		return name == null ? null : name.replace(closingQuote, closingQuote + closingQuote);
	}

	/**
	 * Returns true if the text holds any character other than a letter, digit or underscore:
	 * "order_id" gives false, "order-id" gives true, and an empty string gives false.
	 */
	private static boolean checkIfSpecialCharExists(String text) {
		Pattern p = Pattern.compile("[^a-z_0-9]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);
		boolean b = m.find();
		return b;
	}

	/**
	 * Writes profileJson, which by now holds the table-level results and every column's merged
	 * profile, to "<table>_input.json" and uploads it whatever the on-premises flag is; the flag
	 * only decides whether the local path is logged.
	 */
	private void uploadTableJsonToS3(){

		String jsonFilePath = this.baseFilePath + FileUtil.cleanFileNameForScan(this.tableNameWithSchema) + "_input.json";
		FileUtil.writeJsonToFile(jsonFilePath,this.profileJson);
		MultipartFileUploader.uploadFileToS3(jsonFilePath, this.S3PreSignedURLInfo, logFormat);
		Boolean isOnPremSAWS = Boolean.valueOf(connectorDetails.get("is_on_prem_saws").toString());
		logger.info(logFormat.getFormattedLog(), "Metadata file uploaded to S3.", isOnPremSAWS ? "File path :" + jsonFilePath : "");
	}

	/**
	 * Round one submits the sample query, the table query and one base query per column before
	 * waiting on any of them, so the queries can run in parallel on the executor; the results are
	 * merged only after all have finished.
	 */
	private void executeBaseProfileQueries() {
		logger.info(logFormat.getFormattedLog(), "Profiling first round started for table: "+ this.tableName);
		executeSamplesQuery();
		executeTableBaseProfilingQuery();
		executeColumsBaseProfileQuery();
		getQueryResults();
		processBaseProfileQueryResults();
		logger.info(logFormat.getFormattedLog(), "Profiling first round completed for table: "+ this.tableName);
	}

	private void executeProfilingSecondRound() {
		logger.info(logFormat.getFormattedLog(), "Profiling second round started for table: "+ this.tableName);
		// Fresh containers, so that getQueryResults and the processing loop see only round-two
		// results; without the reset, round-one results would be parsed a second time.
		futureResults = new ArrayList<>();
		queryResultsJsonArray = new JSONArray();
		executeAllColumnsDetailedProfiling();

		getQueryResults();
		processDetailedProfilingQueryResults();
		logger.info(logFormat.getFormattedLog(), "Profiling second round completed for table: "+ this.tableName);
	}

	/**
	 * Dispatches each result by the queryType tag set in executeQuery. The table tag copies every
	 * returned field onto profileJson, the tag "base_column_profile_<col>" is stripped back to the
	 * column key, and the sample tag fills sampleDataJson. A failure on one result is logged and
	 * the loop moves on to the next.
	 */
	private void processBaseProfileQueryResults() {

		this.queryResultsJsonArray.stream().forEach(result->{
			JSONObject queryResult = (JSONObject) result;
			try {
				String queryType = String.valueOf(queryResult.get("queryType"));
				// Sample results are kept out of this branch even when they have runJson, since
				// they are stored whole rather than merged field by field.
				if (queryResult.containsKey("runJson") && !queryType.contains("sample_query")) {
					JSONObject runJson = (JSONObject) queryResult.get("runJson");

					JSONArray resultsArray = (JSONArray) runJson.get("results");

					if (queryType.contains("base_table_profile_")) {
						resultsArray.forEach(profileResult -> {
							JSONObject table =  (JSONObject) profileResult;
							table.keySet().forEach((key1)-> {
								// The returned table_name is replaced by the schema-qualified name
								// before it is copied, so profileJson reports "schema.table"
								// rather than the database's own value.
								if (key1.equals("table_name") ) {
									table.remove("key");
									table.put(key1,  tableNameWithSchema);
								}
								this.profileJson.put(key1, table.get(key1));
							});
						});
					} else if (queryType.contains("base_column_profile_") ) {
						// Recovers the column key from the tag, so "base_column_profile_price"
						// gives "price". This lookup assumes that a column's col_name, from which
						// the tag was built, equals its key under "cols".
						String column_name = queryType.replace("base_column_profile_", "");
						JSONObject columnJson =  (JSONObject) this.columns.get(column_name);
						String columnName = String.valueOf(queryResult.get("columnName"));
						JSONObject dataProfile = (JSONObject) columnJson.get("data_profile");
						JSONObject cat_stats = (JSONObject) dataProfile.get("cat_stats");
						JSONObject length_stats = (JSONObject) dataProfile.get("length_stats");
						JSONObject general_stats = (JSONObject) dataProfile.get("general_stats");
						JSONObject num_stats = (JSONObject) dataProfile.get("num_stats");
						resultsArray.forEach(columnProfileResult -> {
							JSONObject columnProfile =  (JSONObject) columnProfileResult ;
							this.processColumnBaseProfile(columnProfile, columnJson, general_stats, cat_stats, length_stats, num_stats);
						});

						this.columns.put(column_name, columnJson);
					}
				}else if (queryType.contains("sample_query")){
					this.sampleDataJson = null;
					// No runJson for the sample query is taken to mean an empty table. A single
					// row of empty strings is stored so the sample file still lists every column:
					// columns id and name give [{"id":"","name":""}]. The return ends only this
					// element's lambda, not the whole loop.
					if(!queryResult.containsKey("runJson")) {
						logger.info(logFormat.getFormattedLog(), "Empty table: "+ this.tableName);
						this.sampleDataJson  = new JSONObject();
						JSONArray  resultsArray   = new JSONArray();
						JSONObject emptyJSonCsv   = new JSONObject();
						for(Object key:this.columns.keySet()){
							emptyJSonCsv.put(String.valueOf(key), "");
						}
						resultsArray.add(emptyJSonCsv);
						this.sampleDataJson.put("results",resultsArray);
						return;
					}
					this.sampleDataJson = (JSONObject) queryResult.get("runJson");
				}else {
					logger.info(logFormat.getFormattedLog(), "For table : "+ this.tableName + ", no runjson obj found: \n" + queryResult.toJSONString());
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName +", Base profiling query failed for table : Error: " , e);
			}
		});
	}

	/**
	 * Copies every returned field onto the column JSON as text and maps the known fields into the
	 * stats objects; round two later reads the raw count_distinct, min_value and max_value copies.
	 * The percentages are recomputed after each field once both counts are present, so field order
	 * does not matter: count_all 200 and count_blanks 10 give p_missing 5.0. Each field has its
	 * own try, so one bad value does not stop the others.
	 */
	private void processColumnBaseProfile(JSONObject columnProfile, JSONObject columnJson, JSONObject general_stats, JSONObject cat_stats, JSONObject length_stats, JSONObject num_stats) {
		columnProfile.keySet().forEach(key->{
			try {
				String keyStr = (String) key;
				// String.valueOf turns a JSON null into the text "null", which is why the
				// percentage checks below compare against "null" as well as null.
				String columnProfileValue = String.valueOf(columnProfile.get(key));
				columnJson.put(key,columnProfileValue);
				if ("count_all".equalsIgnoreCase(keyStr) ) {
					general_stats.put("n_count", Util.isNotNullOrEmpty(columnProfileValue) ? Integer.valueOf(columnProfileValue) : null);
				} else if ("count_blanks".equalsIgnoreCase(keyStr)) {
					general_stats.put("n_missing", Util.isNotNullOrEmpty(columnProfileValue) ? Integer.valueOf(columnProfileValue) : null);
				} else if ("count_empty".equalsIgnoreCase(keyStr)) {
					general_stats.put("n_empty", Util.isNotNullOrEmpty(columnProfileValue) ? Integer.valueOf(columnProfileValue) : null);
				} else if ("count_distinct".equalsIgnoreCase(keyStr) ) {
					cat_stats.put("n_distinct", Util.isNotNullOrEmpty(columnProfileValue) ? Integer.valueOf(columnProfileValue) : null);
				} else if ("min_length".equalsIgnoreCase(keyStr)) {
					length_stats.put("min", Util.isNotNullOrEmpty(columnProfileValue) ? Integer.valueOf(columnProfileValue) : null);
				} else if ("max_length".equalsIgnoreCase(keyStr)) {
					length_stats.put("max", Util.isNotNullOrEmpty(columnProfileValue) ? Integer.valueOf(columnProfileValue) : null);
				} else if ("min_value".equalsIgnoreCase(keyStr)) {
					num_stats.put("min", columnProfileValue);
				} else if ("max_value".equalsIgnoreCase(keyStr)) {
					num_stats.put("max", columnProfileValue);
				} else if ("ordinal_position".equalsIgnoreCase(keyStr)) {
					columnJson.put("col_seq", columnProfileValue);
				} else if ("remarks".equalsIgnoreCase(keyStr)) {
					columnJson.put("col_desc", columnProfileValue);
				} else if ("type_name".equalsIgnoreCase(keyStr)) {
					columnJson.put("raw_data_type", columnProfileValue);
				} else if ("column_size".equalsIgnoreCase(keyStr)) {
					columnJson.put("col_length", Util.isNotNullOrEmpty(columnProfileValue) ? Integer.valueOf(columnProfileValue) : null);
				} else if ("decimal_digits".equalsIgnoreCase(keyStr)) {
					columnJson.put("col_precision", columnProfileValue);
				} else if ("is_nullable".equalsIgnoreCase(keyStr)) {
					columnJson.put("col_is_nullable", columnProfileValue);
				} else if ("col_name".equalsIgnoreCase(keyStr)) {
					columnJson.put("col_name", columnProfileValue);
				}
				if(columnJson.get("count_all") != null && !"null".equals(columnJson.get("count_all"))
						&& columnJson.get("count_blanks") != null && !"null".equals(columnJson.get("count_blanks"))) {
					Double count_all = Double.valueOf(String.valueOf(columnJson.get("count_all")));
					Double count_blank = Double.valueOf(String.valueOf(columnJson.get("count_blanks")));
					general_stats.put("p_missing", (count_blank/count_all)*100);
				}
				if(columnJson.get("count_all") != null && !"null".equals(columnJson.get("count_all"))
						&& columnJson.get("count_empty") != null && !"null".equals(columnJson.get("count_empty"))) {
					Double count_all = Double.valueOf(String.valueOf(columnJson.get("count_all")));
					Double count_empty = Double.valueOf(String.valueOf(columnJson.get("count_empty")));
					general_stats.put("p_empty", (count_empty/count_all)*100);
				}
				if(columnJson.get("count_all") != null && !"null".equals(columnJson.get("count_all"))
						&& columnJson.get("count_distinct") != null && !"null".equals(columnJson.get("count_distinct"))) {
					Double count_all = Double.valueOf(String.valueOf(columnJson.get("count_all")));
					Double count_distinct = Double.valueOf(String.valueOf(columnJson.get("count_distinct")));
					cat_stats.put("p_distinct", (count_distinct/count_all)*100);
				}

			} catch(Exception e){
				e.printStackTrace();
				logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName +", column base profile processing: Error" , e);
			}
		});
	}

	private void sampleDataKeysOrder() {
	}

	/**
	 * Each detailed result row is expected to hold the column's value under the lower-cased column
	 * name, plus a "cnt" count. The pair goes into categories, patterns or histograms according to
	 * queryType: for column STATUS, a row {"status":"open","cnt":"12"} adds "open": 12 to
	 * categories. Rows without cnt are skipped, and a repeated value overwrites the earlier count.
	 */
	private void processDetailedProfilingQueryResults() {

		queryResultsJsonArray.stream().forEach(result->{
			try {
				JSONObject queryResult = (JSONObject) result;
				if (queryResult.containsKey("runJson")) {
					JSONObject runJson = (JSONObject) queryResult.get("runJson");
					JSONArray resultsArray = (JSONArray) runJson.get("results");
					String queryType = String.valueOf(queryResult.get("queryType"));
					String columnName = String.valueOf(queryResult.get("columnName"));
					// The column is found by the columnName carried in the result, which
					// executeQuery set from col_name.
					JSONObject columnJson =  (JSONObject) this.columns.get(columnName);
					JSONObject dataProfile = (JSONObject) columnJson.get("data_profile");

					if (queryType.contains("data_profile.cat_stats.categories") ) {
						JSONObject cat_stats = (JSONObject) dataProfile.get("cat_stats");
						JSONObject categories = (JSONObject) cat_stats.get("categories");

						resultsArray.forEach(profileResult -> {
							JSONObject colResult =  (JSONObject) profileResult ;
							if(colResult.get("cnt") != null) {
								categories.put(String.valueOf(colResult.get(columnName.toLowerCase())),Integer.valueOf(String.valueOf(colResult.get("cnt"))));
							}
						});
					} else if (queryType.contains("data_profile.pattern_stats.patterns")) {
						JSONObject patterns_stats = (JSONObject) dataProfile.get("pattern_stats");
						JSONObject patterns = (JSONObject) patterns_stats.get("patterns");
						resultsArray.forEach(profileResult -> {
							JSONObject colResult =  (JSONObject) profileResult ;
							if(colResult.get("cnt") != null) {
								patterns.put(String.valueOf(colResult.get(columnName.toLowerCase())),Integer.valueOf(String.valueOf(colResult.get("cnt"))));
							}
						});
					} else if (queryType.contains("data_profile.num_stats.histograms")  ) {
						JSONObject num_stats = (JSONObject) dataProfile.get("num_stats");
						JSONObject histograms = (JSONObject) num_stats.get("histograms");
						resultsArray.forEach(profileResult -> {
							JSONObject colResult =  (JSONObject) profileResult ;
							if(colResult.get("cnt") != null) {
								histograms.put(String.valueOf(colResult.get(columnName.toLowerCase())),Integer.valueOf(String.valueOf(colResult.get("cnt"))));
							}
						});
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName + ", error processing detailed profiling results: Error: " , e);
			}
		});
	}

	/**
	 * Selects all columns from the quoted table using the "sample_query" template; the result is
	 * tagged "sample_query" and has no column name.
	 */
	private void executeSamplesQuery() {
		try {
			String samplesQuery = String.valueOf(queriesTemplate.get("sample_query"));
			if(samplesQuery != null) {
				samplesQuery = samplesQuery.replace("$COLNAMES$", "*");
				samplesQuery = samplesQuery.replace("$CHANGEMETABLE$",  modifiedTableNameWithSchema);
			}
			   executeQuery(samplesQuery, "sample_query", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks on each future in submission order, so it returns only after every query of the round
	 * has finished. Null or empty results are dropped, and a failed query's exception is printed
	 * without stopping the collection of the rest. Repeated get() calls on a completed future
	 * return the same value.
	 */
	private void getQueryResults() {
		//gettingResults from Future objects
		if(futureResults != null && futureResults.size() > 0 ) {
			for(Future<JSONObject> queryResults:this.futureResults) {
				try {

					if(queryResults.get() != null && !queryResults.get().isEmpty()){
						this.queryResultsJsonArray.add(queryResults.get());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Tags the result "base_table_profile_<table>", which processBaseProfileQueryResults
	 * recognises by that prefix.
	 */
	private void executeTableBaseProfilingQuery() {
		try {
			String base_profile_query = String.valueOf(queriesTemplate.get("base_table_profile"));

			if (base_profile_query != null) {
				base_profile_query = base_profile_query.replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
				executeQuery(base_profile_query, "base_table_profile_" + this.tableName, "");
			}
		}
		catch(Exception e) {
			logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName + ", table base profile error: "
					+ this.tableName, e );
		}
	}

	/**
	 * Picks the base template by the column's type group: type_name is upper-cased and looked up
	 * in datatype_map. A type mapped to anything other than NUM, DTE or BOL, or not mapped at all,
	 * uses the string templates. A failing column is logged and the other columns continue.
	 */
	private void executeColumsBaseProfileQuery() {

		if(this.columns != null) {
			this.columns.keySet().forEach(colName -> {
				try {
					JSONObject columnMeata = (JSONObject) this.columns.get(colName);
					String columnType = String.valueOf(columnMeata.get("type_name")).toUpperCase();
					String table_name = String.valueOf(columnMeata.get("table_name"));
					String column_name = String.valueOf(columnMeata.get("col_name"));
					String modified_column_name = modifyColName(column_name, this.escapeChar);

					if (String.valueOf(columnDataTypes.get(columnType)).equalsIgnoreCase("NUM")) {
						String  query = String.valueOf(this.numberTypeColProfileQueries.get("BASE_PRF"));
						executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
					} else if(String.valueOf(columnDataTypes.get(columnType)).equalsIgnoreCase("DTE")) {
						String  query = String.valueOf(this.dateTypeColProfileQueries.get("BASE_PRF"));
						executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
					} else if(String.valueOf(columnDataTypes.get(columnType)).equalsIgnoreCase("BOL")) {
						String  query = String.valueOf(this.boolTypeColumnProfileQueries.get("BASE_PRF"));
						executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
					} else {
						String  query = String.valueOf(this.stringTypeColumnProfileQueries.get("BASE_PRF"));
						executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
					}
				} catch (Exception e) {
					logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName + ", column base profile Error: ["+this.tableName+"]["+ colName+"]", e);
				}
			});
		}
	}

	/**
	 * Chooses the detailed queries for each type group from the counts that round one stored on
	 * each column. A missing count_distinct counts as 0, so such a column gets every query its
	 * group allows. With both limits at 50, a count_distinct of 50 gets a categories query but no
	 * patterns query. NUM columns may get categories, histogram and patterns; DTE columns get
	 * categories and histogram; BOL columns get only categories; all others get categories and
	 * patterns.
	 */
	private void executeAllColumnsDetailedProfiling() {

		if(this.columns != null) {
			this.columns.keySet().forEach(colName -> {
				try {
					JSONObject columnMeata = (JSONObject) this.columns.get(colName);
					String columnType = String.valueOf(columnMeata.get("type_name")).toUpperCase();
					String table_name = String.valueOf(columnMeata.get("table_name"));
					String column_name = String.valueOf(columnMeata.get("col_name"));
					String modified_column_name = modifyColName(column_name, this.escapeChar);
					Integer count_distinct	   = columnMeata.get("count_distinct") != null && Util.isNotNullOrEmpty(String.valueOf(columnMeata.get("count_distinct"))) ? Integer.valueOf(String.valueOf(columnMeata.get("count_distinct"))) : 0;

					if ("NUM".equalsIgnoreCase(String.valueOf(columnDataTypes.get(columnType)))) {
						if ( count_distinct <= this.categoryUniqueCount ) {
								String categoriesQuery = String.valueOf(this.numberTypeColProfileQueries.get("data_profile.cat_stats.categories"));
								categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name).replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
								executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name, column_name);
						}

						String histoGramQuery = String.valueOf(this.numberTypeColProfileQueries.get("data_profile.num_stats.histograms"));

							// Reads the min and max that round one stored, looking the column up
							// by col_name.
							JSONObject columnBaseProfile = (JSONObject) this.columns.get(column_name);
							String min_value = String.valueOf(columnBaseProfile.get("min_value"));
							String max_value = String.valueOf(columnBaseProfile.get("max_value"));

							// defaults for vInterval
							Double vInterval = 1.0;
							if (Util.isNotNullOrEmpty(max_value) && Util.isNotNullOrEmpty(min_value) && Util.isNotNullOrEmpty(histoGramQuery)) {
								// A histogram is built only when the range holds more than one
								// value; with min equal to max, the interval would be zero and
								// log10 of zero gives negative infinity.
								if(!min_value.equalsIgnoreCase(max_value)) {
									min_value = Util.isNullOrEmpty(min_value) ? "0" : min_value;
									vInterval = Double.valueOf(max_value) - Double.valueOf(min_value);

									// Rounds the bucket width to about two significant digits of a
									// twentieth of the range. For min 3 and max 250: the interval
									// is 247, the round factor is 10^(2-1) = 10, 247/20 = 12.35
									// becomes ceil(1.235)*10 = 20, and the rounded minimum is
									// floor(3/20)*20 = 0.
									double vRoundFactor = Math.pow(10, Math.floor(Math.log10(vInterval)) - 1);
									double vRoundInterval = Math.ceil((vInterval / 20) / vRoundFactor) * vRoundFactor;
									double vRoundMinValue = Math.floor(Double.valueOf(min_value) / vRoundInterval) * vRoundInterval;

									histoGramQuery = histoGramQuery.replace("$CHANGEME$", modified_column_name).replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
									histoGramQuery = histoGramQuery.replace("$CHANGEMEMINVAL$", min_value).replace("$CHANGEMEMAXVAL$", max_value);
									histoGramQuery = histoGramQuery.replace("$CHANGEMEINTERVAL$", String.valueOf(vInterval));
									// The bucket count placeholder is always filled with 10,
									// independent of the rounded interval computed above.
									histoGramQuery = histoGramQuery.replace("$CHANGEMEBUCKETS$", "10");
									histoGramQuery = histoGramQuery.replace("$CHANGEMEROUNDMINVAL$", String.valueOf(vRoundMinValue));
									histoGramQuery = histoGramQuery.replace("$CHANGEMEROUNDINTERVAL$", String.valueOf(vRoundInterval));
									executeHistoGramQuery(histoGramQuery, "data_profile.num_stats.histograms_" + column_name, column_name);
								}
							}

						// Strictly less than patternCount, unlike the categories check above.
						if(count_distinct < this.patternCount) {
							String patternQuery = String.valueOf(this.numberTypeColProfileQueries.get("data_profile.pattern_stats.patterns"));
							patternQuery = patternQuery.replace("$CHANGEME$", modified_column_name).replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
							executePatternQuery(patternQuery, "data_profile.pattern_stats.patterns_" + column_name, column_name);
						}

					} else if("DTE".equalsIgnoreCase(String.valueOf(columnDataTypes.get(columnType)))) {
						if ( count_distinct <= this.categoryUniqueCount ) {
							String categoriesQuery = String.valueOf(this.dateTypeColProfileQueries.get("data_profile.cat_stats.categories"));
							categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name).replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
							executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name, column_name);
						}

						JSONObject columnBaseProfile = (JSONObject) this.columns.get(column_name);
						String min_value = String.valueOf(columnBaseProfile.get("min_value"));
						String max_value = String.valueOf(columnBaseProfile.get("max_value"));

						String histoGramQuery = String.valueOf(this.dateTypeColProfileQueries.get("data_profile.num_stats.histograms"));

						if(Util.isNotNullOrEmpty(max_value) && Util.isNotNullOrEmpty(min_value) && Util.isNotNullOrEmpty(histoGramQuery)) {
							 // Date histograms are built by TemplateQueries from the raw template
							 // and the min/max text, instead of the numeric rounding used for NUM
							 // columns.
							 histoGramQuery = TemplateQueries.getHistogramDateColumnQuery(this.dateTypeColProfileQueries.get("data_profile.num_stats.histograms"),min_value, max_value, modified_column_name,  modifiedTableNameWithSchema);
							 executeHistoGramQuery(histoGramQuery, "data_profile.num_stats.histograms_" + column_name, column_name);
						}
					}
					else if("BOL".equalsIgnoreCase(String.valueOf(columnDataTypes.get(columnType)))) {
						if ( count_distinct <= this.categoryUniqueCount ) {
							String categoriesQuery = String.valueOf(this.boolTypeColumnProfileQueries.get("data_profile.cat_stats.categories"));
							categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name).replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
							executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name, column_name);
						}
					} else {
						if ( count_distinct <= this.categoryUniqueCount ) {
							String categoriesQuery = String.valueOf(this.stringTypeColumnProfileQueries.get("data_profile.cat_stats.categories"));
							categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name).replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
							executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name, column_name);
						}

						if(count_distinct < this.patternCount) {
							String patternQuery = String.valueOf(this.stringTypeColumnProfileQueries.get("data_profile.pattern_stats.patterns"));
							patternQuery = patternQuery.replace("$CHANGEME$", modified_column_name).replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
							executePatternQuery(patternQuery, "data_profile.pattern_stats.patterns_" + column_name, column_name);
						}
					}

				} catch (Exception e) {
					logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName + ", column Details profile Error: ["+this.tableName +"]["+ colName+"]", e);
				}
			});
		}
	}

	/**
	 * These three wrappers only give the callers readable names; each passes its arguments to
	 * executeQuery unchanged.
	 */
	private void executeCataegoriesQuery(String query, String queryType, String columnName) {
		this.executeQuery(query, queryType, columnName);
	}

	private void executeHistoGramQuery(String query, String queryType, String columnName) {
		this.executeQuery(query, queryType, columnName);
	}

	private void executePatternQuery(String query, String queryType, String columnName) {
		this.executeQuery(query, queryType, columnName);
	}

	/**
	 * column_name here is already quoted for SQL, while original_column_name is the raw col_name
	 * used in the tag and for finding the result again later.
	 */
	private void executeColumnBaseProfile(String query,String column_name,String table_name, String original_column_name) {
		query = query.replace("$CHANGEME$", column_name);
		query = query.replace("$CHANGEMETABLE$",modifiedTableNameWithSchema);
		executeQuery(query, "base_column_profile_" +  original_column_name, original_column_name);
	}

	/**
	 * Strips CRLF pairs from a template and fills in the schema list and the database name from
	 * the connection config; a missing "schema_names" or "db_name" throws on toString.
	 */
	private String getQuery(String templateQuery) {
		String query = templateQuery.replaceAll("\r\n", "");
		query = query.replace("$SCHEMA_NAMES$", this.connectionInfo.get("schema_names").toString());
		query = query.replace("$DATABASE_NAME$", this.connectionInfo.get("db_name").toString());
		return query;
	}

	/**
	 * Each query gets its own copy of the connection config with the SQL and its tags added, so
	 * the tags of one query never overwrite another's. The tags come back with the result and
	 * drive the processing methods. An empty query is not submitted, so there is nothing to wait
	 * on for it.
	 */
	private void executeQuery(String query, String queryType, String columnName) {
		try {
			JSONObject newConnection = new JSONObject();
			newConnection.putAll(this.connectionInfo);
			newConnection.put("runQuery", query);
			newConnection.put("queryType", queryType);
			newConnection.put("columnName", columnName);
			newConnection.put("source_type",  String.valueOf(scanSourceMetaData.get("source_type")));
			if( Util.isNotNullOrEmpty(query)) {
				Callable<JSONObject> queryExecutor = new QueryExecutor(dataSourceFactory, newConnection, true, logFormat);
				Future<JSONObject> future = executorService.submit(queryExecutor);
				futureResults.add(future);
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName +", while executing query :" + query + ", this Error occurred : " , e);
		}
	}

	/**
	 * Polls every 100 ms until the given executor reports termination, which under the
	 * ExecutorService contract happens only after shutdown was requested and all tasks have ended.
	 * An interrupt is printed and polling continues.
	 */
	private void waitForExecutorServiceToTerminate(ExecutorService executorService) {

		while (!executorService.isTerminated()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives every column an empty data_profile holding cat_stats.categories, num_stats.histograms,
	 * pattern_stats.patterns, general_stats and length_stats, so later code can put into them
	 * without checks. It replaces any data_profile the column already had.
	 */
	private void createColumsProfilingSubObjects() {
		if(this.columns != null) {
			this.columns.keySet().forEach(colName -> {
				try {
					JSONObject columnMeata = (JSONObject) this.columns.get(colName);

					JSONObject data_profile_json = new JSONObject();

					JSONObject cat_stats = new JSONObject();
					cat_stats.put("categories", new JSONObject());
					JSONObject num_stats = new JSONObject();
					num_stats.put("histograms", new JSONObject());
					JSONObject pattern_stats = new JSONObject();
					pattern_stats.put("patterns", new JSONObject());

					data_profile_json.put("cat_stats", cat_stats);
					data_profile_json.put("num_stats", num_stats);
					data_profile_json.put("pattern_stats", pattern_stats);
					data_profile_json.put("general_stats", new JSONObject());
					data_profile_json.put("length_stats", new JSONObject());

					columnMeata.put("data_profile", data_profile_json);

				} catch (Exception e) {
					logger.error(logFormat.getFormattedLog(), "For table : "+ this.tableName + e);
				}
			});
		}

	}

	/**
	 * Writes profileJson to the given path, replacing any existing file; the writer is closed by
	 * try-with-resources and errors are only printed.
	 */
	private void writeJsonToFile(String filepath) {
		logger.info(logFormat.getFormattedLog(), "dumping output json for "+ this.tableName + "  to local file at: " + filepath);

		try (FileWriter file = new FileWriter(filepath);) {
			file.write(profileJson.toJSONString());
			file.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
