/*
 * Checks a foreign-key style rule. The MST and REF queries run in parallel through futures, and
 * the "mvalues" from MST that are absent from the "svalues" of REF are quoted, comma-joined and
 * split into batches of 1000. Each batch is substituted for $DELTALIST$ in a copy of the RES
 * query, the RES runs are submitted together, and their rows are concatenated and posted back. The
 * steps must follow the order in executeQueries(), because getDeltaList and mergeQueryResults both
 * read queryResultsJsonArray.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FKRule extends BaseRule {

    private static final CustomLogger logger = CustomLogger.getLogger(FKRule.class);

    /**
     * Each entry is one batch, such as 'a','b''c', ready for the $DELTALIST$ placeholder. It stays
     * empty when MST or REF fails or nothing is missing, and then no RES query is submitted.
     */
    protected List<String> deltaListBatches = new ArrayList<>();
    /**
     * Holds the rows concatenated from the RES batches by mergeQueryResults, which are posted back
     * as the rule result.
     */
    protected JSONArray resQueryResults = new JSONArray();

    public FKRule(ExecutorService executorService, Node rule, List<Source> sources, Connector connector, String executionId,
                  JSONObject s3PreSignedURLInfo, LogFormat logFormat) {
        super(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo, logFormat);
    }

    @Override
    public void executeQueries() {

        // Execute MST and REF queries
        executeQueries(getQueriesToExecuteInParallel());

        // Create delta list records batches by finding the records which exists in MST but not in REF query.
        getDeltaList();
        logger.info(logFormat.getFormattedLog(), "Formatted Missing Records batches= ", deltaListBatches.size());

        // Execute Res query
        executeResultsQuery();
        // Collects the RES futures before the merge reads queryResultsJsonArray.
        getQueryResults();

        // Merge results from all the batches
        mergeQueryResults();
        
        // Save the query metadata to the origin.
        postBackResultsHandler(resQueryResults, node.getQueryFromQryType("RES"));

        dumpWebsocketMessageToS3(node.toJSON(), node.getRuleId() + "_output_metadata.json");

        sendMessageToWebsocket();
    }

    // Collect the MST and REF queries to execute in parallel
    public JSONArray getQueriesToExecuteInParallel() {

        SqlQuery masterQuery = node.getQueryFromQryType("MST");
        SqlQuery slaveQuery = node.getQueryFromQryType("REF");
        JSONArray queriesToExecuteInParallel = new JSONArray();
        queriesToExecuteInParallel.add(masterQuery);
        queriesToExecuteInParallel.add(slaveQuery);
        return queriesToExecuteInParallel;
    }

    // Submit the given queries for execution and collect their results.
    public void executeQueries(JSONArray queries) {

        // Every query is submitted before any result is awaited, so MST and REF run concurrently;
        // getQueryResults then collects them.
        for (Object queryObj : queries) {

            SqlQuery query = (SqlQuery)queryObj;
            Future<JSONObject> queryResultFuture = submitQueryToExecute(query);
            futureResults.add(queryResultFuture);
        }
        getQueryResults();
    }

    // Execute the query and return query run json
    public JSONArray executeSingleQuery(SqlQuery ruleQuery) {

        // Blocks until the single run finishes; a failed, null or empty future yields an empty run
        // object.
        Future<JSONObject> queryFuture = submitQueryToExecute(ruleQuery);
        JSONObject queryResults = getQueryResultsFromFuture(queryFuture);
        return QueryExecutor.getRunJson(queryResults);
    }

    // Execute Results query on splitted list
    public void executeResultsQuery() {

        // Drops the MST and REF futures and results so the merge sees only RES runs; without this
        // their rows would be concatenated into the result.
        clearExecutionData();

        SqlQuery resultsQuery = node.getQueryFromQryType("RES");
        int batch = 1;
        for (String deltaList : deltaListBatches) {

            logger.info(logFormat.getFormattedLog(), "Executing results query batch ", batch, " for Query id : ", resultsQuery.getQryId());

            // Each batch works on a clone so that the node's RES query keeps its $DELTALIST$
            // placeholder for the next batch.
            SqlQuery queryToExecute = resultsQuery.clone();
            updateResultsQuerySql(deltaList, queryToExecute);
            Future<JSONObject> queryResultFuture = submitQueryToExecute(queryToExecute);
            futureResults.add(queryResultFuture);
            batch++;
        }
    }

    // Clear the results variables to process new batch of query results
    public void clearExecutionData() {
        futureResults = new ArrayList<>();
        queryResultsJsonArray = new JSONArray();
    }

    // Merge the results obtained from each Res query run
    public void mergeQueryResults() {

        logger.info(logFormat.getFormattedLog(), "Res Query List size = ", resQueryResults.size());
        SqlQuery resultsQuery = node.getQueryFromQryType("RES");

        // Runs are taken in order, and the first one with status "-1" marks RES as failed and ends
        // the loop, though rows merged from earlier batches stay in resQueryResults.
        for (Object queryResultsObj : queryResultsJsonArray) {

            JSONObject queryResultsJson = (JSONObject)queryResultsObj;
            if (QueryExecutor.getRunStatus(queryResultsJson).equalsIgnoreCase("-1")) {

                logger.error(logFormat.getFormattedLog(), "Failed to load query results.");
                resultsQuery.setQryErrorMsg(QueryExecutor.getRunError(queryResultsJson));
                resultsQuery.setQryExecStatus("-1");
                break;
            }
            else {

                // This local holds only the rows of one run and hides the field of the same name
                // inside this branch.
                JSONArray queryResultsJsonArray = QueryExecutor.getRunJson(queryResultsJson);
                logger.info(logFormat.getFormattedLog(), "query results json array size = ", queryResultsJsonArray.size());

                resQueryResults = mergeArrays(resQueryResults, queryResultsJsonArray);
                logger.info(logFormat.getFormattedLog(), "After merging, res query list size = ", resQueryResults.size());

                // The count is cumulative: after batches of 1000 and 400 rows it reads 1400.
                resultsQuery.setQryResultCnt(resQueryResults.size());
                resultsQuery.setQryExecStatus("0");
            }
        }
    }

    // Merge two arrays into one
    public static JSONArray mergeArrays(JSONArray array1, JSONArray array2) {

        // Builds a new array on each call, so every merge copies all rows merged so far.
        JSONArray mergedArray = new JSONArray();
        mergedArray.addAll(array1);
        mergedArray.addAll(array2);
        return mergedArray;
    }

    public SqlQuery updateResultsQuerySql(String deltaList, SqlQuery resultsQuery) {

        String sqlText = resultsQuery.getSqlText();
        // String.replace substitutes every occurrence; a query without the placeholder runs
        // unchanged for each batch.
        sqlText = sqlText.replace("$DELTALIST$", deltaList);
        // Set the updated res query
        resultsQuery.setSqlText(sqlText);
        return resultsQuery;
    }

    // Update query metadata from the corresponding query run json
    public void updateQueryMetadata(JSONObject queryResultsJson, SqlQuery query) {

        // The result count is the number of rows in the run JSON; a status other than "-1" is
        // stored as is, with no error message.
        JSONArray queryRunJson = QueryExecutor.getRunJson(queryResultsJson);
        query.setQryResultCnt(queryRunJson.size());

        String queryRunStatus = QueryExecutor.getRunStatus(queryResultsJson);
        query.setQryExecStatus(queryRunStatus);
        if (queryRunStatus.equalsIgnoreCase("-1")) {
            query.setQryErrorMsg(QueryExecutor.getRunError(queryResultsJson));
        }
    }

    // Create delta list batches required for Res query
    public void getDeltaList() {
        
        JSONObject masterQueryResultsJson = getQueryResultsFromQueryType("MST");
        JSONObject refQueryResultsJson = getQueryResultsFromQueryType("REF");

        updateQueryMetadata(masterQueryResultsJson, node.getQueryFromQryType("MST"));
        updateQueryMetadata(refQueryResultsJson, node.getQueryFromQryType("REF"));

        // Break the execution if last Master and Ref query executions are considered as failure.
        if (!checkMasterRefQueriesRunStatus(masterQueryResultsJson, refQueryResultsJson)) {
            logger.error(logFormat.getFormattedLog(), "Master or Ref query failed.");
            return;
        }
        // RES is marked successful here even when no value is missing; mergeQueryResults may
        // overwrite this later.
        node.getQueryFromQryType("RES").setQryExecStatus("0");

        List<String> masterResultsArray = extractValuesFromResults(QueryExecutor.getRunJson(masterQueryResultsJson), "mvalues");
        List<String> refResultsArray = extractValuesFromResults(QueryExecutor.getRunJson(refQueryResultsJson), "svalues");
        List<String> missingValues = findUniqueValues(masterResultsArray, refResultsArray);
        // For example, 2500 missing values give three batches of 1000, 1000 and 500.
        convertRecordsToStringifiedBatches(missingValues, 1000);
    }

    // Find the records which exists in master but not in reference
    public static List<String> findUniqueValues(List<String> firstArray, List<String> secondArray) {

        List<String> uniqueValues = new ArrayList<>();

        // Keeps master order and drops repeats, so master x, y, x, z against reference y yields x,
        // z; each contains call is a linear scan, so the cost grows with the product of the list
        // sizes.
        for (String value : firstArray) {
            if (!secondArray.contains(value) && !uniqueValues.contains(value)) {
                uniqueValues.add(value);
            }
        }
        return uniqueValues;
    }

    // Divide the values list into batches and stringify each batch
    public void convertRecordsToStringifiedBatches(List<String> values, int batchSize) {

        StringBuilder stringBuilder = new StringBuilder();

        int count = 0;
        for (String value : values) {
            // a NULL key refers to no record: it is never missing
            if (value == null) {
                continue;
            }
            // A batch is flushed only when another value arrives, so exactly 1000 values give one
            // batch, not a trailing empty one; skipped nulls do not count toward the size.
            if (count == batchSize) {
                updateDeltaListBatches(stringBuilder);
                stringBuilder.setLength(0);
                count = 0;
            }

            // Doubles single quotes for SQL literals: O'Brien becomes 'O''Brien'.
            value = value.contains("'") ? value.replace("'", "''") : value;
            stringBuilder.append("'").append(value).append("'").append(",");
            count++;
        }
        // Update the remaining records in the record batches global variable
        updateDeltaListBatches(stringBuilder);
    }

    public void updateDeltaListBatches(StringBuilder stringBuilder) {

        if (stringBuilder.length() > 0) {
            // Removes the trailing comma, turning 'a','b', into 'a','b'; an empty builder adds no
            // batch.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            deltaListBatches.add(stringBuilder.toString());
        }
    }

    public Boolean checkMasterRefQueriesRunStatus(JSONObject masterQueryResultsJson, JSONObject refQueryResultsJson) {

        String masterStatus = QueryExecutor.getRunStatus(masterQueryResultsJson);
        String refStatus = QueryExecutor.getRunStatus(refQueryResultsJson);

        // Only the status "-1" counts as failure.
        if (masterStatus.equalsIgnoreCase("-1") || refStatus.equalsIgnoreCase("-1")) {
            return false;
        }
        return true;
    }

    public JSONObject getQueryResultsFromQueryType(String queryType) {

        // Returns an empty object when no run has the type; the first match wins, compared
        // ignoring case.
        JSONObject requiredResultsJson = new JSONObject();
        for (Object resultsObj : queryResultsJsonArray) {

            JSONObject resultsJson = (JSONObject)resultsObj;
            String resultsQueryType = String.valueOf(resultsJson.get("queryType"));

            if (queryType.equalsIgnoreCase(resultsQueryType)) {
                requiredResultsJson = resultsJson;
                break;
            }
        }
        return requiredResultsJson;
    }

    // Extract values associated with the provided key in the JSON array
    public static List<String> extractValuesFromResults(JSONArray results, String key) {

        List<String> valuesList = new ArrayList<>();

        try {
            for (Object obj : results) {
                JSONObject jsonObject = (JSONObject) obj;
                // Extract the value based on the provided key
                String value = jsonObject.get(key) != null ? String.valueOf(jsonObject.get(key)) : null;
                valuesList.add(value);
            }
            return valuesList;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return valuesList;
    }

    protected JSONObject getQueryResultsFromFuture(Future<JSONObject> queryResults) {
        JSONObject queryResultsJson = new JSONObject();
        try {
            // get() blocks until the run finishes; a null or empty result, or a failure or
            // interruption, returns the empty object.
            if (queryResults.get() != null && !queryResults.get().isEmpty()) {
                queryResultsJson = queryResults.get();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return queryResultsJson;
    }
}
