/*
 * Holds the context for one node-execution run: the node, source and connector lists, job, task
 * and execution ids, a pre-signed upload descriptor, a UI websocket id and an online flag. An
 * instance is built either from ready values or by parsing a JSON payload with snake_case keys.
 * Parsing the lists is left to the static factories on Node, Source and Connector. A static helper
 * turns the upload descriptor's key template into a concrete object key for one file.
 */
package com.tordetro.rule;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NodeExecutionMetadata {

	private List<Node> nodes;
	private List<Source> sources;
	private List<Connector> connectors;
	private String jobId;
	private String taskToken;
	private String executionId;
	private JSONObject s3PreSignedPostUrl;
	private String uiWebsocketId;
	private Boolean isJobOnline;

	/**
	 * Stores each argument reference as given, with no parsing or null checks.
	 */
	public NodeExecutionMetadata(List<Node> nodes, List<Source> sources, List<Connector> connectors, String jobId,
			String taskToken, String executionId, JSONObject s3PreSignedPostUrl, String uiWebsocketId,
			Boolean isJobOnline) {
		super();
		this.nodes = nodes;
		this.sources = sources;
		this.connectors = connectors;
		this.jobId = jobId;
		this.taskToken = taskToken;
		this.executionId = executionId;
		this.s3PreSignedPostUrl = s3PreSignedPostUrl;
		this.uiWebsocketId = uiWebsocketId;
		this.isJobOnline = isJobOnline;
	}

	/**
	 * Missing keys mostly yield nulls, because casting a null from get succeeds. A key whose value
	 * has a different JSON type throws ClassCastException.
	 */
	public NodeExecutionMetadata(JSONObject nodeExecutionMetadata) {
		super();

		// Populate the nodes
		JSONArray nodesJsonArray = (JSONArray) nodeExecutionMetadata.get("nodes");
		this.nodes = Node.getNodesFromJsonArray(nodesJsonArray);

		// Populate the sources;
		JSONArray sourcesJson = (JSONArray) nodeExecutionMetadata.get("sources");
		this.sources = Source.getSourcesFromJson(sourcesJson);

		// Populate the connectors
		JSONArray connectorDetailsArray = (JSONArray) nodeExecutionMetadata.get("connector_details");
		this.connectors = Connector.getConnectorsFromJson(connectorDetailsArray);

		// Populate jobId & taskToken & executionId;
		this.jobId = String.valueOf(nodeExecutionMetadata.get("job_id"));
		// A direct cast, unlike jobId, so a non-string task_token throws ClassCastException
		// instead of being converted.
		this.taskToken = (String) nodeExecutionMetadata.get("task_token");
		this.executionId = (String) nodeExecutionMetadata.get("execution_id");

		// Populate s3 pre-signed post url;
		this.s3PreSignedPostUrl = (JSONObject) nodeExecutionMetadata.get("s3_pre_signed_post_url");

		// Populate the web-socket id used for ui job updates
		this.uiWebsocketId = (String) nodeExecutionMetadata.get("ui_websocket_id");

		// Populate the boolean to identify whether the job is online or not;
		this.isJobOnline = nodeExecutionMetadata.get("is_job_online") != null
				? (Boolean) nodeExecutionMetadata.get("is_job_online")
				: null;

	}

	public List<Node> getNodes() {
		return nodes;
	}

	public void setNodes(List<Node> nodes) {
		this.nodes = nodes;
	}

	public List<Source> getSources() {
		return sources;
	}

	public void setSources(List<Source> sources) {
		this.sources = sources;
	}

	public List<Connector> getConnectorDetails() {
		return connectors;
	}

	public void setConnectorDetails(List<Connector> connectors) {
		this.connectors = connectors;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getTaskToken() {
		return taskToken;
	}

	public void setTaskToken(String taskToken) {
		this.taskToken = taskToken;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public JSONObject getS3PreSignedPostUrl() {
		return s3PreSignedPostUrl;
	}

	public void setS3PreSignedPostUrl(JSONObject s3PreSignedPostUrl) {
		this.s3PreSignedPostUrl = s3PreSignedPostUrl;
	}

	public String getUiWebsocketId() {
		return uiWebsocketId;
	}

	public void setUiWebsocketId(String uiWebsocketId) {
		this.uiWebsocketId = uiWebsocketId;
	}

	public Boolean getIsJobOnline() {
		return isJobOnline;
	}

	public void setIsJobOnline(Boolean isJobOnline) {
		this.isJobOnline = isJobOnline;
	}

	/**
	 * Reads fields.key from the descriptor and replaces every literal "${filename}" in it with
	 * fileName. For example, "uploads/${filename}" with "out.csv" gives "uploads/out.csv". A key
	 * without the placeholder comes back unchanged, and a missing key gives "null". A missing
	 * "fields" object or a null fileName throws NullPointerException.
	 */
	public static String getModifiedKeyFromS3PresignedPostUrl(JSONObject s3PreSignedPostUrl, String fileName) {
		JSONObject fields = (JSONObject) s3PreSignedPostUrl.get("fields");
		String key = String.valueOf(fields.get("key"));
		return key.replace("${filename}", fileName);
	}

}
