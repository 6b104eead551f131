/*
 * Models one node of a rule: ids, type, operation, a list of SqlQuery objects, job and UI
 * settings, compare settings and two counters. getNodesFromJsonArray builds nodes from JSON,
 * creating a ProfileNode whenever RefNodeType.isTable accepts the node type. toJSON writes a node
 * back using the same keys. getNodeByNodeId finds a node in a list, and the two query methods
 * choose one of a node's queries by type and by whether its SQL text contains the $DELTALIST$
 * placeholder.
 */
package com.tordetro.rule;

import com.tordetro.model.ref.RefNodeType;
import com.tordetro.model.ref.RefQueryType;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Node {

    protected String srcId;
    protected Long nodeId;
    protected String ruleId;
    protected String nodeType;
    protected String operation;
    protected String ruleType;
    protected List<SqlQuery> sqlQueries;
    protected Boolean isSeqRequired;
    protected String jobId;
    protected Boolean isJobOnline;
    protected String uiWebsocketId;
    protected String compareType;
    protected String variancePercent;
    /**
     * Both counters start at zero and change only through their setters. Neither constructor reads
     * them, and toJSON does not write them.
     */
    protected Integer totalCount = 0;
    protected Integer exceptionCount = 0;

    public Node(String srcId, Long nodeId, String ruleId, String nodeType, String operation, String ruleType, List<SqlQuery> sqlQueries, Boolean isSeqRequired, String jobId, Boolean isJobOnline, String uiWebsocketId) {
        this.srcId = srcId;
        this.nodeId = nodeId;
        this.ruleId = ruleId;
        this.nodeType = nodeType;
        this.operation = operation;
        this.ruleType = ruleType;
        this.sqlQueries = sqlQueries;
        this.isSeqRequired = isSeqRequired;
        this.jobId = jobId;
        this.isJobOnline = isJobOnline;
        this.uiWebsocketId = uiWebsocketId;
    }

    /**
     * srcId, ruleId and jobId go through String.valueOf, so a missing key becomes the text "null".
     * The other fields are cast, so a missing key gives null and a value of another JSON type
     * throws ClassCastException; for example, node_id must be an integer, which json-simple parses
     * as a Long.
     */
    public Node(JSONObject nodeJson) {

        this.srcId = String.valueOf(nodeJson.get("src_id"));
        this.nodeId = (Long)nodeJson.get("node_id");
        this.ruleId = String.valueOf(nodeJson.get("rule_id"));
        this.nodeType = (String)nodeJson.get("node_type");

        // toString accepts any JSON type here, so a numeric operation such as 3 is stored as "3".
        Object operationObj = nodeJson.get("operation");
        this.operation = operationObj != null ? operationObj.toString() : null;

        this.ruleType = (String)nodeJson.get("rule_type");
        Object isSeqRequiredObj = nodeJson.get("is_seq_required");
        this.isSeqRequired = isSeqRequiredObj != null ? (Boolean) isSeqRequiredObj : null;

        // A missing sql_queries key becomes an empty list. This means toJSON and the query lookups
        // never meet a null list on a node built by this constructor.
        JSONArray sqlQueriesJsonArray = nodeJson.get("sql_queries") != null ? (JSONArray)nodeJson.get("sql_queries") : new JSONArray();
        this.sqlQueries = SqlQuery.getSqlQueriesFromJsonArray(sqlQueriesJsonArray);
        this.jobId = String.valueOf(nodeJson.get("job_id"));
        this.isJobOnline = (Boolean)nodeJson.get("is_job_online");
        this.uiWebsocketId = (String)nodeJson.get("ui_websocket_id");
        this.compareType = (String)nodeJson.get("cmp_type");
        this.variancePercent = (String)nodeJson.get("variance_pct");
    }

    /**
     * Writes the keys the JSON constructor reads, without the two counters. sqlQueries must be
     * non-null here. The field-based constructor does not guard against a null list.
     */
    public JSONObject toJSON() {

        JSONObject nodeJson = new JSONObject();
        nodeJson.put("src_id", srcId);
        nodeJson.put("node_id", nodeId);
        nodeJson.put("rule_id", ruleId);
        nodeJson.put("node_type", nodeType);
        nodeJson.put("operation", operation);
        nodeJson.put("rule_type", ruleType);
        nodeJson.put("is_seq_required", isSeqRequired);
        nodeJson.put("job_id", jobId);
        nodeJson.put("is_job_online", isJobOnline);
        nodeJson.put("ui_websocket_id", uiWebsocketId);
        nodeJson.put("cmp_type", compareType);
        nodeJson.put("variance_pct", variancePercent);
        JSONArray sqlQueriesJsonArray = new JSONArray();
        for (SqlQuery sqlQuery : sqlQueries) {
            sqlQueriesJsonArray.add(sqlQuery.toJSON());
        }
        nodeJson.put("sql_queries", sqlQueriesJsonArray);
        return nodeJson;
    }

    public static List<Node> getNodesFromJsonArray(JSONArray nodesJsonArray) {

        List<Node> nodes = new ArrayList<>();
        // Each element must be a JSONObject. node_type is read through String.valueOf, so a
        // missing type reaches isTable as the text "null".
        nodesJsonArray.forEach(nodeObj -> {

            JSONObject nodeJson = (JSONObject)nodeObj;
            Node node = null;
            if (RefNodeType.isTable(String.valueOf(nodeJson.get("node_type")))) {
                node = new ProfileNode(nodeJson);
            }
            else {
                node = new Node((JSONObject)nodeObj);
            }
            nodes.add(node);
        });
        return nodes;
    }

    public static Node getNodeByNodeId(String nodeId, List<Node> nodes) {

        // Compares the text form of each nodeId with the argument. For example, 42L matches "42"
        // but not "042", and a null nodeId matches "null". The loop does not stop at a match, so
        // with duplicate ids the last match is returned. No match gives null.
        Node requiredNode = null;
        for (Node node : nodes) {
            if (String.valueOf(node.getNodeId()).equals(nodeId)) {
                requiredNode = node;
            }
        }
        return requiredNode;
    }

    // Return the query from the provided query type
    public SqlQuery getQueryFromQryType(String queryType) {

        SqlQuery requiredQuery = null;
        // Returns the first query whose type matches, ignoring case, or null if none does. Each
        // query's type must be non-null.
        for (SqlQuery query : getSqlQueries()) {
            if (query.getQryType().equalsIgnoreCase(queryType)) {
                requiredQuery = query;
                break;
            }
        }
        return requiredQuery;
    }
    
    // Return the query of the given type: the delta-list query, or the count query without a delta list
    public SqlQuery getOtherQuery(String queryType, boolean isCountQuery) {
        
        // Only queries whose type matches, ignoring case, are examined, in list order. A count
        // request returns the first such query without the placeholder. A non-count request
        // returns the first with the placeholder, but only when RefQueryType.isOtherQuery accepts
        // the type. For example, take type "X" with query A containing $DELTALIST$ and query B
        // without it: isCountQuery=true gives B, while false gives A if "X" is an other type and
        // null otherwise.
        for (SqlQuery query : getSqlQueries()) {
            boolean isOtherQuery = RefQueryType.isOtherQuery(queryType);
            // A plain substring test: the placeholder must appear exactly as "$DELTALIST$",
            // including case.
            boolean hasDeltaList = query.getSqlText().contains("$DELTALIST$");
            if (query.getQryType().equalsIgnoreCase(queryType)) {
                if (isOtherQuery && !isCountQuery && hasDeltaList) {
                    return query;
                } else if (isCountQuery && !hasDeltaList) {
                    return query;
                }
            }
        }
        return null;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public List<SqlQuery> getSqlQueries() {
        return sqlQueries;
    }

    public void setSqlQueries(List<SqlQuery> sqlQueries) {
        this.sqlQueries = sqlQueries;
    }

    /**
     * Null when the JSON had no is_seq_required key, so unboxing it directly can throw
     * NullPointerException.
     */
    public Boolean getIsSeqRequired() {
        return isSeqRequired;
    }

    public void setIsSeqRequired(Boolean isSeqRequired) {
        this.isSeqRequired = isSeqRequired;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Boolean getIsJobOnline() {
        return isJobOnline;
    }

    public void setIsJobOnline(Boolean isJobOnline) {
        this.isJobOnline = isJobOnline;
    }

    public String getUiWebsocketId() {
        return uiWebsocketId;
    }

    public void setUiWebsocketId(String uiWebsocketId) {
        this.uiWebsocketId = uiWebsocketId;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getVariancePercent() {
        return variancePercent;
    }

    public void setVariancePercent(String variancePercent) {
        this.variancePercent = variancePercent;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getExceptionCount() {
        return exceptionCount;
    }

    public void setExceptionCount(Integer exceptionCount) {
        this.exceptionCount = exceptionCount;
    }
}
