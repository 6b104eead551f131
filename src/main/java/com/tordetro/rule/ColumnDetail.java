/*
 * Holds one column's identity, masking flag and profiling result, and converts it to and from
 * json-simple objects. A single object is built by the JSONObject constructor, and a whole array
 * by getColumnDetailsFromJsonArray, which reads the same keys but fills the nine-argument
 * constructor. toJSON writes those keys back, and the nested profile is handed to
 * ColumnProfileOutput in both directions.
 */
package com.tordetro.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ColumnDetail {

	private String colId;
	private String srcId;
	private Integer colSeq;

	private String colName;

	private ColumnProfileOutput prfOutput;
	private String prfStatus;
	private String prfErrorMsg;
	private String colDataType;

	private Boolean isColumnMasked;

	public ColumnDetail(String colId, String srcId, Integer colSeq, String colName, ColumnProfileOutput prfOutput,
			String prfStatus, String prfErrorMsg, String colDataType, Boolean isColumnMasked) {
		this.colId = colId;
		this.srcId = srcId;
		this.colSeq = colSeq;
		this.colName = colName;
		this.prfOutput = prfOutput;
		this.prfStatus = prfStatus;
		this.prfErrorMsg = prfErrorMsg;
		this.colDataType = colDataType;
		this.isColumnMasked = isColumnMasked;

	}

	/**
	 * Absent keys become null (false for is_col_masked). Present values are cast directly, so each
	 * must already have the matching JSON type.
	 */
	public ColumnDetail(JSONObject columnJson) {
		colId = columnJson.containsKey("col_id") ? (String) columnJson.get("col_id") : null;
		srcId = columnJson.containsKey("src_id") ? (String) columnJson.get("src_id") : null;
		// json-simple parses whole numbers as Long, so the value is narrowed to int; a value above
		// Integer.MAX_VALUE would wrap.
		colSeq = columnJson.containsKey("col_seq") ? ((Long) columnJson.get("col_seq")).intValue() : null;
		colName = columnJson.containsKey("col_name") ? (String) columnJson.get("col_name") : null;
		isColumnMasked = columnJson.containsKey("is_col_masked") ? (Boolean) columnJson.get("is_col_masked") : false;

		// Only the key's presence is checked, and the value goes to ColumnProfileOutput, which
		// expects a BASE_PRF object inside it.
		prfOutput = columnJson.containsKey("prf_output")
				? new ColumnProfileOutput((JSONObject) columnJson.get("prf_output"))
				: null;
		prfStatus = columnJson.containsKey("prf_status") ? (String) columnJson.get("prf_status") : null;
		prfErrorMsg = columnJson.containsKey("prf_error_msg") ? (String) columnJson.get("prf_error_msg") : null;
		colDataType = columnJson.containsKey("col_data_type") ? (String) columnJson.get("col_data_type") : null;

	}

	/**
	 * Unlike the JSONObject constructor, each string field passes through String.valueOf, so a
	 * missing key or JSON null becomes the text "null", not a Java null. A null array yields an
	 * empty list, and every element must be a JSONObject.
	 */
	public static List<ColumnDetail> getColumnDetailsFromJsonArray(JSONArray colDetailsJsonArray) {
		List<ColumnDetail> columnDetails = new ArrayList<>();

		if (colDetailsJsonArray != null) {
			for (Object obj : colDetailsJsonArray) {
				JSONObject colDetailJson = (JSONObject) obj;

				// Get column values from JSON
				String colId = String.valueOf(colDetailJson.getOrDefault("col_id", null));
				String srcId = String.valueOf(colDetailJson.getOrDefault("src_id", null));
				// Any non-Long value, including a missing key, leaves colSeq null instead of
				// failing.
				Integer colSeq = colDetailJson.get("col_seq") instanceof Long
						? ((Long) colDetailJson.get("col_seq")).intValue()
						: null;
				String colName = String.valueOf(colDetailJson.getOrDefault("col_name", null));
				// Only text equal to "true" in any case gives true; a missing key gives "null",
				// which Boolean.valueOf reads as false.
				boolean isColumnMasked = Boolean
						.valueOf(String.valueOf(colDetailJson.getOrDefault("is_col_masked", null)));

				// Get column profile info
				ColumnProfileOutput prfOutput = (colDetailJson.get("prf_output") != null)
						? new ColumnProfileOutput((JSONObject) colDetailJson.get("prf_output"))
						: null;

				String prfStatus = String.valueOf(colDetailJson.getOrDefault("prf_status", null));
				String prfErrorMsg = String.valueOf(colDetailJson.getOrDefault("prf_error_msg", null));
				String colDataType = String.valueOf(colDetailJson.getOrDefault("col_data_type", null));

				// Create ColumnDetail object
				ColumnDetail columnDetail = new ColumnDetail(colId, srcId, colSeq, colName, prfOutput, prfStatus,
						prfErrorMsg, colDataType, isColumnMasked);
				columnDetails.add(columnDetail);
			}
			return columnDetails;
		}
		return columnDetails;
	}

	/**
	 * Scans the whole list without stopping, so with repeated ids the last match wins, and null
	 * comes back when none match. colId must not be null, since equals is called on it.
	 */
	public static ColumnDetail findColumnById(String colId, List<ColumnDetail> columnDetails) {
		ColumnDetail requiredColumnDetails = null;
		for (ColumnDetail columnDetail : columnDetails) {
			if (colId.equals(columnDetail.getColId())) {
				requiredColumnDetails = columnDetail;
			}
		}
		return requiredColumnDetails;
	}

	/**
	 * Writes the keys the JSONObject constructor reads, with colSeq as Integer. prf_output uses
	 * ColumnProfileOutput's flat layout rather than the BASE_PRF nesting its constructor reads, so
	 * that part does not parse back.
	 */
	public JSONObject toJSON() {
		JSONObject columnJson = new JSONObject();
		columnJson.put("col_id", colId);
		columnJson.put("src_id", srcId);
		columnJson.put("col_seq", colSeq);
		columnJson.put("col_name", colName);
		columnJson.put("is_col_masked", isColumnMasked);

		columnJson.put("prf_output", prfOutput != null ? prfOutput.toJSON() : null);
		columnJson.put("prf_status", prfStatus);
		columnJson.put("prf_error_msg", prfErrorMsg);
		columnJson.put("col_data_type", colDataType);

		return columnJson;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public String getSrcId() {
		return srcId;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public Integer getColSeq() {
		return colSeq;
	}

	public void setColSeq(Integer colSeq) {
		this.colSeq = colSeq;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public Boolean getIsColumnMasked() {
		return isColumnMasked;
	}

	public void setIsColumnMasked(Boolean isColumnMasked) {
		this.isColumnMasked = isColumnMasked;
	}

	public ColumnProfileOutput getPrfOutput() {
		return prfOutput;
	}

	public void setPrfOutput(ColumnProfileOutput prfOutput) {
		this.prfOutput = prfOutput;
	}

	public String getPrfStatus() {
		return prfStatus;
	}

	public void setPrfStatus(String prfStatus) {
		this.prfStatus = prfStatus;
	}

	public String getPrfErrorMsg() {
		return prfErrorMsg;
	}

	public void setPrfErrorMsg(String prfErrorMsg) {
		this.prfErrorMsg = prfErrorMsg;
	}

	public String getColDataType() {
		return colDataType;
	}

	public void setColDataType(String colDataType) {
		this.colDataType = colDataType;
	}
}
