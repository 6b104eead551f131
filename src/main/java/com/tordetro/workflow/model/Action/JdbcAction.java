/*
 * Runs a SQL query from the action definition against the data source described by the source
 * config, and keeps the returned rows as the action's output. execute first turns the query's
 * placeholders into ? markers with a list of bound values. It then substitutes the same
 * placeholders as text, but only to show the query in the UI. The prepared query runs on a
 * connection obtained from dataSourceFactory. Its results array is optionally filtered, recorded
 * in the action metadata and passed through output mappings. Errors are reported through
 * handleError and not rethrown.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.LogHandler;
import com.tordetro.workflow.service.URLGenerator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JdbcAction extends Action {
    private static final CustomLogger logger = CustomLogger.getLogger(JdbcAction.class);
    /**
     * Must be set before execute, since connectToJDBC asks it for the data source.
     */
    private DataSourceFactory dataSourceFactory;

    @JsonProperty("query")
    protected String query;

    /**
     * Maps a placeholder name, used as <name> in the query, to a dynamic reference that is
     * resolved from the workflow.
     */
    @JsonProperty("query_parameters")
    private Map<String, String> queryParameters;

    @JsonProperty("chart_config")
    protected JSONObject chartConfig;

    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Map<String, String> getQueryParameters() {
        return this.queryParameters;
    }

    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public JSONObject getChartConfig() {
        return chartConfig;
    }

    public void setChartConfig(JSONObject chartConfig) {
        this.chartConfig = chartConfig;
    }

    public void applyQueryParams(Workflow workflow){
        // Rewrites the stored query in place, replacing each named placeholder with its trimmed
        // resolved value. Parameters that resolve to nothing stay as placeholders. Because the
        // query field itself changes, later calls to getQuery see the substituted text.
        String queryWithQueryParams = this.getQuery();
        if(this.getQueryParameters() != null) {
            for (String paramKey : this.getQueryParameters().keySet()) {
                String paramVal = this.getQueryParameters().get(paramKey);
                String attr = DynamicParamExtractor.fetchDynamicParam(workflow , paramVal);
                if(Util.isNotNullOrEmpty(attr)){
                    paramVal = attr.trim();
                    queryWithQueryParams = URLGenerator.replaceParam(paramKey, paramVal, queryWithQueryParams);
                }
            }
            this.setQuery(queryWithQueryParams);
        }
    }

    @Override
    public String execute(Workflow workflow, State state, SourceConfig sourceConfig, JSONObject webhookPayload) throws Exception {
        logger.info("Executing JDBC call action. Action id :", this.getId());
        String response = "";
        try {
            // Resolve dynamic parameters in the query; the values are bound to a prepared query, not run as SQL text
            List<Object> values = new ArrayList<Object>();
            // Must run before applyQueryParams, which overwrites the placeholders this scan looks
            // for. values is filled in the same order as the ? markers.
            String preparedQuery = toPreparedQuery(workflow, this.getQuery(), values);
            this.applyQueryParams(workflow);
            String query = this.getQuery();
            // This text-substituted form is only sent to the UI; the query that actually runs is
            // preparedQuery.
            String resolvedQuery = URLGenerator.resolveDynamicPathParameters(workflow, query);
            try {
                LogHandler.sendQueryToUI(workflow.getWorkflowDataStore(), resolvedQuery);
            }
            catch (Exception e){
                e.printStackTrace();
                logger.error("Error while sending query to websocket. Error: ", e.getMessage());
            }
            JSONObject responseJson = executeQuery(preparedQuery, values, sourceConfig);
            // Throws when the response has no results key, which is the case after executeQuery
            // caught an error, so that error ends in handleError below.
            JSONArray resultsJson = getResultsFromJdbcResponse(responseJson, state, this, workflow);
            response = resultsJson.toJSONString();

            // Filter Response data if required.
            if(this.iteratorParameters != null) {
                response = this.filterReponseData(response);
            }

            // The recorded output is the filtered rows parsed back to JSON, taken before any
            // output mapping.
            this.updateActionMetadata(workflow.getWorkflowDataStore(), this.outputFilePath, JsonUtil.parseToJson(response), "PENDING", "SUCCESS");

            if(outputMapping != null) {
                // With output mappings, the returned string becomes the mapped result rather than
                // the raw rows.
                response = applyOutputMappings(workflow, 0);
            }

            logger.info("JDBC Action execution successful.");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error while executing JDBC call action. Error :" , e.getMessage());
            // Not rethrown, so execute returns an empty string or whatever response was built
            // before the failure.
            this.handleError(workflow, state, "Unable to execute query. Error: " + e.getMessage(), false);
        }
        return response;
    }

    // Each <query parameter> and {$$.path} of the query, with the quotes around it, becomes a ? bound to its value:
    // text when it was quoted, else a number when it reads as one
    private String toPreparedQuery(Workflow workflow, String query, List<Object> values) {
        // Groups 1 and 4 are the optional quotes, group 2 a <name> placeholder, and group 3 a
        // {$$.path} reference, where extra $ signs are allowed. For example, WHERE id = <id> AND
        // name = '<name>', with id resolving to 42 and name to Bob, becomes WHERE id = ? AND name
        // = ?, with values [42 as BigDecimal, Bob].
        Matcher matcher = Pattern.compile("(')?(?:<(\\w+)>|\\{(\\$\\$+\\.[^\\}]+)\\})(')?").matcher(query);
        StringBuffer preparedQuery = new StringBuffer();
        while (matcher.find()) {
            String value;
            if (matcher.group(2) != null) {
                // A <name> with no entry in queryParameters, or whose value resolves to null or
                // empty, gets null and stays in the query text unchanged.
                String paramVal = this.getQueryParameters() != null ? this.getQueryParameters().get(matcher.group(2)) : null;
                value = paramVal != null ? DynamicParamExtractor.fetchDynamicParam(workflow, paramVal) : null;
                value = Util.isNotNullOrEmpty(value) ? value.trim() : null;
            } else {
                value = DynamicParamExtractor.fetchDynamicParam(workflow, matcher.group(3));
                // Unlike a named placeholder, an unresolved {$$...} reference fails the whole
                // conversion.
                if (value == null) {
                    throw new IllegalArgumentException("Dynamic parameter value not found for: " + matcher.group());
                }
            }
            // A quote on only one side, as in '<id>, also keeps the match as text.
            // quoteReplacement stops the $ signs of a {$$...} reference from being read as group
            // references.
            if (value == null || (matcher.group(1) == null) != (matcher.group(4) == null)) {
                matcher.appendReplacement(preparedQuery, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            // A quoted value stays text even when numeric: '42' binds the string 42, while an
            // unquoted 42 or -3.5 binds a BigDecimal. 1e5 does not match the pattern and binds as
            // text.
            values.add(matcher.group(1) == null && value.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(value) : value);
            matcher.appendReplacement(preparedQuery, "?");
        }
        matcher.appendTail(preparedQuery);
        return preparedQuery.toString();
    }

    public JSONArray getResultsFromJdbcResponse(JSONObject responseJson, State state, Action action, Workflow workflow) throws Exception {
        JSONArray responseArray = new JSONArray();
        // The rows may sit under runJson or directly at the top level.
        responseJson = responseJson.containsKey("runJson") ? (JSONObject) responseJson.get("runJson") : responseJson;
        if(responseJson.containsKey("results")){
            responseArray = (JSONArray) responseJson.get("results");
            return responseArray;
        } else {
            String errorMessage = "Error: Action " + state.getId() + "." + action.getId() + " Failed. Unable to retrieve query results.";
            throw new Exception(errorMessage);
        }
    }

    public DataSource connectToJDBC(SourceConfig sourceConfig) {
        // If getDataSource throws, null is returned; if connect throws, the unconnected data
        // source is returned. In both cases the exception is only logged.
        DataSource dataSource = null;
        try{
            String sourceType = sourceConfig.getSrcType();
            logger.info("Source Type: ", sourceType);
            // The source config is serialised to JSON for the factory, which picks the
            // implementation by source type.
            JSONObject dataSourceConfigJson = JsonObjectMapperUtil.getJsonObjectFromObject(sourceConfig);
            dataSource = dataSourceFactory.getDataSource(
                    String.valueOf(sourceType),
                    dataSourceConfigJson,
                    false,
                    new LogFormat()
            );
            dataSource.connect();
            logger.info("Connection successful.");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error while connecting to JDBC. Error :", e.getMessage());
        }
        return dataSource;
    }

    public JSONObject executeQuery(String sqlQuery, List<Object> values, SourceConfig sourceConfig) {
        // Errors are not thrown but stored under an error key; the missing results key then makes
        // getResultsFromJdbcResponse fail.
        JSONObject resultsJson = new JSONObject();
        long startTime = System.currentTimeMillis();
        DataSource dataSource = connectToJDBC(sourceConfig);
        try {
            // try-with-resources closes both the statement and the connection, in addition to the
            // explicit close and the disconnect in finally.
            try (Connection conn = dataSource.connection;
                 PreparedStatement stmt = conn.prepareStatement(sqlQuery)) {
                stmt.setQueryTimeout(120);
                // JDBC parameters are 1-based, so value i binds to marker i + 1.
                for (int i = 0; i < values.size(); i++) {
                    stmt.setObject(i + 1, values.get(i));
                }
                // Checked after binding but before the query runs; an invalid connection lands in
                // the catch as an error entry.
                if (!conn.isValid(2)) { // 2-second timeout
                    throw new SQLException("Connection invalid");
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // ResultSet2JSONObject receives the result set with its cursor already
                        // moved by the next call above.
                        resultsJson = new JsonUtil().ResultSet2JSONObject(rs, false);
                    } else {
                        resultsJson.put("status", "empty");
                        // no rows is a result too
                        resultsJson.put("results", new JSONArray());
                    }
                }
                dataSource.connection.close();
            }
        } catch (Exception e) {
            logger.error("Error while running SQL Query: {}", sqlQuery, e);
            resultsJson.put("error", e.getMessage());
        } finally {
            dataSource.disconnect();
            // Elapsed milliseconds divided by 1000.0, so 1500 ms logs as 1.5.
            logger.debug("Execution Time: {}s", (System.currentTimeMillis() - startTime) / 1000.0);
        }
        return resultsJson;
    }
}
