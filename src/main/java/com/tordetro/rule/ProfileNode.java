/*
 * A Node subtype that also carries table-profiling data: the table id and name, column details,
 * template queries and an optional profile output. The JSON constructor lets the parent parse the
 * shared node fields, then reads its own keys. toJSON extends the parent's JSON with the table
 * fields. The positional constructor sets only the table id, name and output, so column details
 * and template queries must come from the setters.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProfileNode extends Node {
	private static final CustomLogger logger = CustomLogger.getLogger(ProfileNode.class);
	protected String tableId;
	protected String tableName;
	protected List<ColumnDetail> colDetails;
	protected TemplateQueries templateQueries;
	protected TableProfileOutput tblPrfOutput;
	
	
	 /**
	  * Passes the shared node fields to Node. colDetails and templateQueries stay null here.
	  */
	 public ProfileNode(String srcId, Long nodeId, String ruleId, String nodeType, String operation,
					String ruleType, List<SqlQuery> sqlQueries, Boolean isSeqRequired, String jobId,
					Boolean isJobOnline,String uiWebsocketId,
					String tableId,String tblName,TableProfileOutput tblPrfOutput) {
		        super(srcId, nodeId, ruleId, nodeType, operation, ruleType, sqlQueries, isSeqRequired, jobId, isJobOnline,uiWebsocketId);
		        this.tableId=tableId;
		        this.tableName=tblName;
		        this.tblPrfOutput=tblPrfOutput;
	  } 

	/**
	 * The parent constructor runs first and reads the common node keys from the same object. This
	 * constructor then adds the profile-specific keys.
	 */
	public ProfileNode(JSONObject nodeJson) {
		super(nodeJson);

		// Populate the column details;
		JSONArray colDetailsJsonArray = (JSONArray) nodeJson.get("col_details");
		this.colDetails = ColumnDetail.getColumnDetailsFromJsonArray(colDetailsJsonArray);

		// Populate the template queries;
		JSONObject templateQueriesJson = (JSONObject) nodeJson.get("tmplt_queries");
		this.templateQueries = new TemplateQueries(templateQueriesJson);

		// Populate the table id;
		this.tableId = String.valueOf(nodeJson.get("tbl_id"));

		// Populate the table-name;
		this.tableName = (nodeJson.containsKey("tbl_name") ? (String) nodeJson.get("tbl_name") : null);

		// Populate the table profile output;
		JSONObject tblPrfOutputJson = (JSONObject) nodeJson.get("tbl_prf_output");
		// The profile output is optional and stays null when absent. When it is present, both
		// subfields are stringified, so a missing record count becomes "null".
		if (tblPrfOutputJson != null)
			this.tblPrfOutput = new TableProfileOutput(String.valueOf(tblPrfOutputJson.get("tbl_record_cnt")),
					String.valueOf(tblPrfOutputJson.get("tbl_sample_url")));

	}

	/**
	 * Builds on the parent's JSON. Columns are written in list order, and tbl_prf_output is always
	 * written, as null when unset. templateQueries is not written out.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put("tbl_id", tableId);
		json.put("tbl_name", tableName);

		JSONArray colDetailsArray = new JSONArray();
		for (ColumnDetail columnDetail : colDetails) {
			colDetailsArray.add(columnDetail.toJSON());
		}
		json.put("col_details", colDetailsArray);
		json.put("tbl_prf_output", tblPrfOutput != null ? tblPrfOutput.toJSON() : null);
		return json;
	}

	// Getters & Setters

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<ColumnDetail> getColDetails() {
		return colDetails;
	}

	public void setColDetails(List<ColumnDetail> colDetails) {
		this.colDetails = colDetails;
	}

	public TemplateQueries getTemplateQueries() {
		return templateQueries;
	}

	public void setTemplateQueries(TemplateQueries templateQueries) {
		this.templateQueries = templateQueries;
	}

	public TableProfileOutput getTblPrfOutput() {
		return tblPrfOutput;
	}

	public void setTblPrfOutput(TableProfileOutput tblPrfOutput) {
		this.tblPrfOutput = tblPrfOutput;
	}

}
