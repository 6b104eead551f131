/*
 * Models a data source as an ID, a type, a connection-settings map, a connector ID and a flag that
 * may be null. getSourcesFromJson turns a JSON array into Source objects through the constructor,
 * which can rewrite Databricks types to "DBN". findSourceById looks a source up in that list. Each
 * query gets its own copy of the connection map with query details added, and toJSON writes the
 * fields back out as JSON.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Source {

	private static final CustomLogger logger = CustomLogger.getLogger(Source.class);
	private String srcId;
	private String srcType;
	private JSONObject connConfig;
	private String connectorId;
	private Boolean isCdataSrc;

	public Source(String srcId, String srcType, JSONObject connConfig, String connectorId, Boolean isCdataSrc) {
		super();
		this.srcId = srcId;
		this.srcType = srcType;
		this.connConfig = connConfig;
		this.connectorId = connectorId;
		this.isCdataSrc = isCdataSrc;
		
		// Databricks sources become DBN unless they use Azure service principal auth without an OAuth secret
		
		if (RefDBType.isDatabricks(srcType) && (!"AzureServicePrincipal".equalsIgnoreCase(String.valueOf(connConfig.get("AuthScheme"))) || (connConfig.containsKey("OAuthSecret") && Util.isNotNullOrEmpty(String.valueOf(connConfig.get("OAuthSecret")))))) {
			// For example, with AuthScheme "AzureServicePrincipal" and no OAuthSecret key, the
			// original type is kept. A missing AuthScheme turns into the string "null" through
			// String.valueOf, so that source becomes DBN.
			this.srcType = "DBN";
		}
		
	}

	public JSONObject getConnConfig() {
		return connConfig;
	}

	public void setConnConfig(JSONObject connConfig) {
		this.connConfig = connConfig;
	}

	public String getSrcId() {
		return srcId;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public String getSrcType() {
		return srcType;
	}

	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public Boolean getIsCdataSrc() {
		return isCdataSrc;
	}

	public void setIsCdataSrc(Boolean isCdataSrc) {
		this.isCdataSrc = isCdataSrc;
	}

	public static List<Source> getSourcesFromJson(JSONArray sourcesJson) {
		List<Source> sources = new ArrayList<>();
		for (Object sourceObj : sourcesJson) {
			JSONObject sourceDetails = (JSONObject) sourceObj;
			// The value is unboxed from a Long, so a missing src_id throws NullPointerException
			// and a value of another type throws ClassCastException. The same holds for
			// connector_id.
			long srcId = (long) sourceDetails.get("src_id");
			String srcType = (String) sourceDetails.get("src_type");
			JSONObject connConfig = (JSONObject) sourceDetails.get("conn_config");
			int connectorId = ((Long) sourceDetails.get("connector_id")).intValue();
			// An absent key gives null rather than false. Otherwise Boolean.valueOf yields true
			// only for the text "true" in any case, so a value of "yes" gives false.
			Boolean isCdataSrc = sourceDetails.get("is_cdata_src") != null
					? Boolean.valueOf(String.valueOf(sourceDetails.get("is_cdata_src")))
					: null;
			Source source = new Source(String.valueOf(srcId), srcType, connConfig, String.valueOf(connectorId),
					isCdataSrc);
			sources.add(source);
		}
		return sources;
	}

	public static Source findSourceById(String srcId, List<Source> sources) {
		// Returns the first match in list order. A source whose ID is null would throw here.
		for (Source source : sources) {
			if (source.getSrcId().equals(srcId))
				return source;
		}
		logger.info("Source Id doesn't exist in list of sources.");
		return null;
	}

	public JSONObject getConnConfigForQueryExecutor(String queryId, String queryType, String query) {
		// The clone is a shallow copy of the underlying HashMap, so the added keys never reach the
		// stored config, but nested objects are still shared. Any of the five keys already in the
		// config are overwritten.
		JSONObject modifiedConnConfig = (JSONObject) connConfig.clone();
		modifiedConnConfig.put("source_type", srcType);
		modifiedConnConfig.put("runQuery", query);
		modifiedConnConfig.put("queryType", queryType);
		modifiedConnConfig.put("is_cdata_src", isCdataSrc);
		modifiedConnConfig.put("queryId", queryId);
		return modifiedConnConfig;
	}

	public JSONObject getConnConfigForQueryExecutor(String name, String queryId, String queryType, String query) {
		JSONObject modifiedConnConfig = (JSONObject) connConfig.clone();
		modifiedConnConfig.put("source_type", srcType);
		modifiedConnConfig.put("runQuery", query);
		modifiedConnConfig.put("queryType", queryType);
		modifiedConnConfig.put("is_cdata_src", isCdataSrc);
		modifiedConnConfig.put("queryId", queryId);
		// This overload differs from the other only by adding this "name" key.
		modifiedConnConfig.put("name", name);
		return modifiedConnConfig;
	}

	public JSONObject toJSON() {
		JSONObject sourceJson = new JSONObject();
		sourceJson.put("src_id", srcId);
		sourceJson.put("src_type", srcType);
		// The config map is put by reference, not copied, so changes to the returned JSON reach
		// this source.
		sourceJson.put("conn_config", connConfig);
		sourceJson.put("connector_id", connectorId);
		sourceJson.put("is_cdata_src", isCdataSrc);
		return sourceJson;
	}

}
