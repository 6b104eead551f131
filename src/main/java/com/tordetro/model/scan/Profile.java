/*
 * Runs every query in a source's "profile" query template against that source and gathers the
 * non-empty results into one JSON array. The constructor takes the connection config and the
 * profile templates out of the scan metadata. executeProfileQueries fills placeholders in each
 * template through getQuery, writes the query and its key into connectionInfo, and submits a
 * QueryExecutor for it to a fixed pool. It then waits on the futures in submission order and
 * returns null if any step throws.
 */
package com.tordetro.model.scan;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Profile 
{
	private static final CustomLogger logger = CustomLogger.getLogger(Catalog.class);

	private DataSourceFactory dataSourceFactory;

	JSONObject scanSourceMetaData;

	JSONObject connectionInfo;

	ExecutorService executorService;

	JSONObject catalogQueries;

	JSONObject profileQueries;

	JSONObject queriesTemplate;

	JSONObject columnsMetaData;

	JSONObject constraintsMetaData;

	JSONObject tablesMetaData;

	JSONArray catalogResultsJsonArray;

	LogFormat logFormat;

	public Profile(ExecutorService executorService, JSONObject scanSourceMetaData, DataSourceFactory dataSourceFactory, LogFormat logFormat) 
	{
		this.scanSourceMetaData = scanSourceMetaData;
		this.dataSourceFactory = dataSourceFactory;
		this.connectionInfo = (JSONObject) this.scanSourceMetaData.get("connection_config");
		this.queriesTemplate = (JSONObject) this.scanSourceMetaData.get("queries_template");
		this.profileQueries = (JSONObject) queriesTemplate.get("profile");
		this.logFormat=logFormat;
	}

	public JSONArray executeProfileQueries() 
	{
		long startTime  = System.currentTimeMillis();
		String dvttdRecords = null;
		logger.debug("***************** Profie Execution Started ********************");
		ExecutorService executorService = null;
		try
		{
            // Pool size comes from max.database.connection.allowed and defaults to 10. A
            // non-numeric value throws NumberFormatException, which is caught below, so the method
            // returns null.
            Integer poolSize =Integer.parseInt(FileUtil.getPropertyWithDefault("max.database.connection.allowed", "10"));
			executorService = Executors.newFixedThreadPool(poolSize);
			
			List<Future<JSONObject>> catalogResults = new ArrayList<>();
			catalogResultsJsonArray = new JSONArray();
			// json-simple's JSONObject is a HashMap, so keys come in hash order, not template
			// order. Each key serves as both queryType and columName, and its value is the
			// template SQL.
			Set<String> keys = profileQueries.keySet();
			for (String key : keys) 
			{			    
				// These keys are rewritten on each pass before the task for that key is built.
				connectionInfo.put("runQuery", getQuery(profileQueries.get(key).toString()));
				connectionInfo.put("queryType", key);
				connectionInfo.put("columName",key);
				Callable<JSONObject> queryExecutor = new QueryExecutor(dataSourceFactory, connectionInfo, true, logFormat);
				Future<JSONObject> future = executorService.submit(queryExecutor);
				catalogResults.add(future);
			}

			for (Future<JSONObject> catalogResult : catalogResults) 
			{
				System.out.println("iteration over future");
				// get() blocks until that task ends, so results come in submission order. Null or
				// empty results are dropped, which means three templates with one empty result
				// give an array of two.
				if (catalogResult.get()!=null && !catalogResult.get().isEmpty())
					catalogResultsJsonArray.add(catalogResult.get());
			}

			JSONObject result=new JSONObject();
			result.put("catalog", catalogResultsJsonArray.toString());
			return catalogResultsJsonArray;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.info("dvttdrecords: "+dvttdRecords);
			logger.error("Error ", e);

			// On failure, any exception from pool creation, submission or get() lands here and the
			// method falls through to return null.
			long endTime =  System.currentTimeMillis();
			float executionTime = (endTime - startTime)/1000;
			logger.debug("Execution  Time (sec) ****** "+executionTime);
			logger.debug("***************** Profile Execution Completed ********************");
		}
		finally
		{
			// the submitted queries have ended or failed: the pool's threads end
			if (executorService != null)
			{
				executorService.shutdown();
			}
		}
		return null;
	}

	/**
	 * Example: with db_name "sales" and schema_names "'a','b'", the template "FROM
	 * $DATABASE_NAME$.t WHERE s IN ($SCHEMA_NAMES$)" becomes "FROM sales.t WHERE s IN ('a','b')".
	 * If either key is missing from connectionInfo, toString() throws.
	 */
	private String getQuery(String templateQuery) 
	{
		// Removes only CRLF pairs, and a lone "\n" stays in the query.
		String query = templateQuery.replaceAll("\r\n", "");
		query = query.replaceAll("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString());
		// A literal replace that substitutes every occurrence of the placeholder.
		query = query.replace("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString());
		query = query.replace("$DATABASE_NAME$", connectionInfo.get("db_name").toString());

        System.out.println(connectionInfo.get("schema_names").toString());
        System.out.println(connectionInfo.get("db_name").toString());
        System.out.println("----"+query);
		return query;

	}
	
	 
}
