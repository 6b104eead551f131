/*
 * Holds a table's record count and sample URL as strings, built either directly or from a JSON
 * object, and writes them back under the same two keys, "tbl_record_cnt" and "tbl_sample_url".
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;

import org.json.simple.JSONObject;

public class TableProfileOutput {
    private static final CustomLogger logger = CustomLogger.getLogger(TableProfileOutput.class);

    private String recordCount;
    private String sampleUrl;

    public TableProfileOutput(String recordCount, String sampleUrl){
        this.recordCount = recordCount;
        this.sampleUrl = sampleUrl;
    }

    /**
     * A null object leaves both fields null, and each key missing from the object also leaves its
     * field null.
     */
    public TableProfileOutput(JSONObject jsonObject){
        if(jsonObject != null){
            this.recordCount = getStringValue(jsonObject, "tbl_record_cnt");
            this.sampleUrl = getStringValue(jsonObject, "tbl_sample_url");
        }
    }

    private String getStringValue(JSONObject jsonObject, String key){
        Object value = jsonObject.get(key);
        // Non-string values are turned into text, so a numeric count of 42 is stored as "42".
        return (value != null) ? String.valueOf(value) : null;
    }

    public String getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(String recordCount) {
        this.recordCount = recordCount;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public void setSampleUrl(String sampleUrl) {
        this.sampleUrl = sampleUrl;
    }

    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        // Null fields are still written as keys with null values, so reading the result back
        // through the JSON constructor keeps them null.
        json.put("tbl_record_cnt",recordCount);
        json.put("tbl_sample_url",sampleUrl);
        return json;
    }
}
