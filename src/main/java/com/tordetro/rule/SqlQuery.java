/*
 * Carries one query definition together with its run outcome and converts it between JSON objects
 * and Java objects. The JSON constructor reads the snake_case keys, and getSqlQueriesFromJsonArray
 * applies that constructor to every element of an array in order. toJSON writes the same keys
 * back, plus col_seq. getSqlQueryByQueryId searches a list built this way, and clone copies every
 * field but shares the output array.
 */
package com.tordetro.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SqlQuery {
    private String qryId;
    private String srcId;
    private String qryType;
    private String sqlText;
    /**
     * Result array. Both constructors store the given reference itself, so a clone and its source
     * see the same array.
     */
    private JSONArray qryOutput;
    private int qryExecSeq;
    private int recordLimit;
    private String qryErrorMsg;
    private boolean postBackJson;
    private String qryExecStatus;
    private int qryResultCnt;
    private int totalCnt;
    private String attributeColumns;
    private String metricColumns;
    /**
     * Set only through setColumnseq or clone. Neither constructor assigns it, so it starts as
     * null, and the JSON constructor does not read col_seq.
     */
    private String columnseq;

    public SqlQuery(String qryId, String srcId, String qryType, String sqlText, JSONArray qryOutput, int qryExecSeq, int recordLimit, String qryErrorMsg, boolean postBackJson, String qryExecStatus, int qryResultCnt, int totalCnt,String attributeColumns,String metricColumns) {
        this.qryId = qryId;
        this.srcId = srcId;
        this.qryType = qryType;
        this.sqlText = sqlText;
        this.qryOutput = qryOutput;
        this.qryExecSeq = qryExecSeq;
        this.recordLimit = recordLimit;
        this.qryErrorMsg = qryErrorMsg;
        this.postBackJson = postBackJson;
        this.qryExecStatus = qryExecStatus;
        this.qryResultCnt = qryResultCnt;
        this.totalCnt = totalCnt;
        this.attributeColumns = attributeColumns;
        this.metricColumns = metricColumns;
    }

    /**
     * Builds the copy through the field constructor, so qryOutput is shared rather than
     * duplicated. columnseq is not a constructor argument and is copied afterwards; without that
     * line the copy would carry null.
     */
    @Override
    public SqlQuery clone() {
        SqlQuery copy = new SqlQuery(qryId, srcId, qryType, sqlText, qryOutput, qryExecSeq, recordLimit,
                qryErrorMsg, postBackJson, qryExecStatus, qryResultCnt, totalCnt, attributeColumns, metricColumns);
        copy.setColumnseq(columnseq);
        return copy;
    }

    /**
     * qry_exec_seq and record_limit must hold Long values and post_back_json a Boolean, or a cast
     * fails or unboxing null throws NullPointerException. Absent qry_type, sql_text, attr_cols and
     * mtr_cols become empty strings. Absent qry_id, src_id and qry_exec_status become the text
     * "null" through String.valueOf.
     */
    public SqlQuery(JSONObject sqlQuery) {
        this.qryId = String.valueOf(sqlQuery.get("qry_id"));
        this.srcId = String.valueOf(sqlQuery.get("src_id"));
        this.qryType = sqlQuery.get("qry_type") == null ? "" : (String) sqlQuery.get("qry_type");
        this.sqlText = sqlQuery.get("sql_text") == null ? "" : (String) sqlQuery.get("sql_text");
        // A missing key yields an empty array, but a key that is present with a null value leaves
        // the field null.
        this.qryOutput = sqlQuery.containsKey("qry_output") ? (JSONArray) sqlQuery.get("qry_output") : new JSONArray();
        this.qryExecSeq = ((Long) sqlQuery.get("qry_exec_seq")).intValue();
        this.recordLimit = ((Long) sqlQuery.get("record_limit")).intValue();
        this.qryErrorMsg = (String) sqlQuery.get("qry_error_msg");
        this.postBackJson = (Boolean) sqlQuery.get("post_back_json");
        this.qryExecStatus = String.valueOf(sqlQuery.get("qry_exec_status"));
        // Counts are parsed from their text, so a JSON number and a numeric string both work: 42
        // and "42" each give 42. A missing key gives 0, and a null or non-numeric value throws
        // NumberFormatException.
        this.qryResultCnt = sqlQuery.containsKey("qry_result_cnt") ? Integer.parseInt(String.valueOf(sqlQuery.get("qry_result_cnt"))) : 0;
        this.totalCnt = (sqlQuery.containsKey("total_count") ? Integer.parseInt(String.valueOf(sqlQuery.get("total_count"))) : 0);
        this.attributeColumns = sqlQuery.get("attr_cols") == null ? "" : (String) sqlQuery.get("attr_cols");
        this.metricColumns = sqlQuery.get("mtr_cols") == null ? "" : (String) sqlQuery.get("mtr_cols");
    }

    /**
     * Keeps array order. An element that is not a JSONObject throws ClassCastException, and a null
     * array throws NullPointerException.
     */
    public static List<SqlQuery> getSqlQueriesFromJsonArray(JSONArray sqlQueriesJson) {
        List<SqlQuery> sqlQueries = new ArrayList<>();
        sqlQueriesJson.forEach((sqlQueryObj) -> {
            sqlQueries.add(new SqlQuery((JSONObject) sqlQueryObj));
        });
        return  sqlQueries;
    }

    public String getQryId() {
        return qryId;
    }

    public void setQryId(String qryId) {
        this.qryId = qryId;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public String getQryType() {
        return qryType;
    }

    public void setQryType(String qryType) {
        this.qryType = qryType;
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public JSONArray getQryOutput() {
        return qryOutput;
    }

    public void setQryOutput(JSONArray qryOutput) {
        this.qryOutput = qryOutput;
    }

    public int getQryExecSeq() {
        return qryExecSeq;
    }

    public void setQryExecSeq(int qryExecSeq) {
        this.qryExecSeq = qryExecSeq;
    }

    public int getQryResultCnt() {
        return qryResultCnt;
    }

    public void setQryResultCnt(int qryResultCnt) {
        this.qryResultCnt = qryResultCnt;
    }

    public int getTotalCnt() { return totalCnt; }

    public void setTotalCnt(int totalCnt) { this.totalCnt = totalCnt; }

    public int getRecordLimit() { return recordLimit;  }

    public void setRecordLimit(int recordLimit) {  this.recordLimit = recordLimit; }

    public String getQryErrorMsg() {return qryErrorMsg; }

    public void setQryErrorMsg(String qryErrorMsg) { this.qryErrorMsg = qryErrorMsg; }

    public boolean isPostBackJson() {return postBackJson; }

    public void setPostBackJson(boolean postBackJson) { this.postBackJson = postBackJson; }

    public String getQryExecStatus() {return qryExecStatus; }

    public void setQryExecStatus(String qryExecStatus) { this.qryExecStatus = qryExecStatus; }

    public String getAttributeColumns() { return attributeColumns;  }

    public void setAttributeColumns(String attributeColumns) { this.attributeColumns = attributeColumns; }

    public String getMetricColumns() {  return metricColumns;  }

    public void setMetricColumns(String metricColumns) { this.metricColumns = metricColumns; }

    public String getColumnseq() {return columnseq; }

    public void setColumnseq(String columnseq) { this.columnseq = columnseq; }

    /**
     * Returns the first query whose id matches ignoring case, so "q7" finds "Q7". Returns null
     * when nothing matches. A null queryId matches nothing, because equalsIgnoreCase returns false
     * for null.
     */
    public static SqlQuery getSqlQueryByQueryId(String queryId, List<SqlQuery> sqlQueries) {
        SqlQuery requiredSqlQuery = null;
        for(SqlQuery sqlQuery : sqlQueries) {
            if(sqlQuery.getQryId().equalsIgnoreCase(queryId)) {
                requiredSqlQuery = sqlQuery;
                break;
            }
        }
        return requiredSqlQuery;
    }

    /**
     * Numbers are put as Integer, but the JSON constructor casts qry_exec_seq and record_limit to
     * Long, which json-simple's parser produces. This object is therefore readable by that
     * constructor only after being serialized and reparsed.
     */
    public JSONObject toJSON() {
        JSONObject sqlQueryJson = new JSONObject();
        sqlQueryJson.put("qry_id", qryId);
        sqlQueryJson.put("src_id", srcId);
        sqlQueryJson.put("qry_type", qryType);
        sqlQueryJson.put("sql_text", sqlText);
        sqlQueryJson.put("qry_output", qryOutput);
        sqlQueryJson.put("qry_exec_seq", qryExecSeq);
        sqlQueryJson.put("record_limit", recordLimit);
        sqlQueryJson.put("qry_error_msg", qryErrorMsg);
        sqlQueryJson.put("post_back_json", postBackJson);
        sqlQueryJson.put("qry_exec_status", qryExecStatus);
        sqlQueryJson.put("qry_result_cnt", qryResultCnt);
        sqlQueryJson.put("total_count", totalCnt);
        sqlQueryJson.put("attr_cols", attributeColumns);
        sqlQueryJson.put("mtr_cols", metricColumns);
        sqlQueryJson.put("col_seq", columnseq);
        return sqlQueryJson;
    }
}
