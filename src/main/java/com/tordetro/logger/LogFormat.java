/*
 * Holds a context, source id and execution id for tagging logs and renders them as JSON with the
 * keys context, source_id and execution_id. Values come from a constructor or a setLogFormat
 * overload. The payload overload pulls the ids from a request JSON object, then delegates to the
 * three-string overload, which turns a null context into connector. getFormattedLog reads the
 * fields at call time, so it reflects the last setter called.
 */
package com.tordetro.logger;

import org.json.simple.JSONObject;

public class LogFormat {

    protected String logType = "connector";
    protected String executionId = "";
    protected String sourceId = "";

    public LogFormat() {

    }

    public LogFormat(String logType, String executionId, String sourceId) {
        this.logType = logType == null ? "connector" : logType;
        this.executionId = executionId;
        this.sourceId = sourceId;
    }

    public void setLogFormat(String logType, String executionId, String sourceId) {
        this.logType = logType == null ? "connector" : logType;
        this.executionId = executionId;
        this.sourceId = sourceId;
    }

    /**
     * The execution id key depends on the context: scan reads scan_id, chat reads analysis_id and
     * rule reads job_id. Any other context, or a missing key, leaves it empty; for example, scan
     * with scan_id 42 gives "42".
     */
    public void setLogFormat(String logType, JSONObject payloadObj) {
        String sourceId = getSourceId(payloadObj);
        String executionId = "";
        switch (logType) {
            case "scan":
                executionId = payloadObj.containsKey("scan_id") ? String.valueOf(payloadObj.get("scan_id")) : "";
                break;
            case "chat":
                executionId = payloadObj.containsKey("analysis_id")
                        ? String.valueOf(payloadObj.get("analysis_id"))
                        : "";
                break;
            case "rule":
                executionId = payloadObj.containsKey("job_id") ? String.valueOf(payloadObj.get("job_id")) : "";
                break;
        }
        setLogFormat(logType, executionId, sourceId);
    }

    private String getSourceId(JSONObject payload) {
        String sourceId = "";
        // source_id is preferred when both keys exist; if neither exists, the result is an empty
        // string.
        if (payload.containsKey("source_id")) {
            sourceId = String.valueOf(payload.get("source_id"));
        } else if (payload.containsKey("sourceId")) {
            sourceId = String.valueOf(payload.get("sourceId"));
        }
        return sourceId;
    }

    public String getFormattedLog() {
        JSONObject obj = getLogJSONObject(logType, sourceId, executionId);
        return obj.toJSONString();
    }

    protected String getFormatString() {
        String logFormat = "<logs_metaInfo>%s:source#%s:execution_id#%s</logs_metaInfo>";
        return logFormat;
    }

    @SuppressWarnings("unchecked")
    protected JSONObject getFormatJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("context", "");
        obj.put("source_id", "");
        obj.put("execution_id", "");
        return obj;
    }

    /**
     * The first argument fills context and the third fills execution_id.
     */
    @SuppressWarnings("unchecked")
    protected JSONObject getLogJSONObject(String executionContext, String sourceId, String requestId) {
        JSONObject obj = new JSONObject();
        obj.put("context", executionContext);
        obj.put("source_id", sourceId);
        obj.put("execution_id", requestId);
        return obj;
    }
}
