package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.WorkflowFileUploader;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A workflow: its state machine, data store (context and outputs), sources, custom functions and response mapping.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Workflow {

	private static final CustomLogger logger = CustomLogger.getLogger(Workflow.class);

	private static final String WORKFLOW_STATE_FILE = "workflow_state.json";

	@JsonProperty("state_machine")
	private StateMachine stateMachine;

	@JsonProperty("workflow_data_store")
	private WorkflowDataStore workflowDataStore;

	@JsonProperty("source_configs")
	private List<SourceConfig> sourceConfigs;

	@JsonProperty("s3_pre_signed_post_url")
	private S3PreSignedURLInfo s3PreSignedURLInfo;

	@JsonProperty("custom_functions")
	private List<CustomFunction> customFunctions;

	@JsonProperty("response_json_mapping")
	private List<Map<String, Object>> responseJsonMapping;

	@JsonIgnore
	private String responseJson;

	@JsonIgnore
	private String prunedResponseJson;

	public StateMachine getStateMachine() {
		return stateMachine;
	}

	public void setStateMachine(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	public WorkflowDataStore getWorkflowDataStore() {
		if (workflowDataStore == null) {
			workflowDataStore = new WorkflowDataStore();
		}
		return workflowDataStore;
	}

	public void setWorkflowDataStore(WorkflowDataStore workflowDataStore) {
		this.workflowDataStore = workflowDataStore;
	}

	public void setSourceConfigs(List<SourceConfig> sourceConfigs) {
		this.sourceConfigs = sourceConfigs;
	}

	public S3PreSignedURLInfo getS3PreSignedURLInfo() {
		return s3PreSignedURLInfo;
	}

	public void setS3PreSignedURLInfo(S3PreSignedURLInfo s3PreSignedURLInfo) {
		this.s3PreSignedURLInfo = s3PreSignedURLInfo;
	}

	public SourceConfig findSourceConfig(String sourceId) {
		for (SourceConfig sourceConfig : sourceConfigs == null ? new ArrayList<SourceConfig>() : sourceConfigs) {
			if (String.valueOf(sourceId).equals(sourceConfig.getSourceId())) {
				return sourceConfig;
			}
		}
		return null;
	}

	public CustomFunction findCustomFunction(String function) {
		for (CustomFunction customFunction : customFunctions == null ? new ArrayList<CustomFunction>() : customFunctions) {
			if (function.equals(customFunction.getFunction())) {
				return customFunction;
			}
		}
		return null;
	}

	public void failAllStates() {
		for (State state : stateMachine.getStates()) {
			state.errorAllActions();
		}
	}

	// The folder of this run's files, ending in /
	public String generateBaseFilePath() {
		return "./data_analysis/workflow/" + getWorkflowDataStore().findExecutionId() + "/";
	}

	// Saves the state where loadWorkflowState reads it back: uploaded through the workflow's pre-signed POST
	public synchronized void saveWorkflowState() {
		WorkflowFileUploader.generateFile(generateBaseFilePath() + WORKFLOW_STATE_FILE, JsonObjectMapperUtil.getJsonStringFromObject(this),
				true, s3PreSignedURLInfo, new LogFormat());
	}

	public void uploadWorkflowStateJson() {
		saveWorkflowState();
	}

	// The saved state of the run that the context execution id (exec:state:action:account) names
	public static Workflow loadWorkflowState(JSONObject tordetroMetadata, String workflowStateGetUrlApi) throws Exception {
		return loadWorkflowState(new WorkflowDataStore(String.valueOf(tordetroMetadata.get("execution_id"))), workflowStateGetUrlApi);
	}

	public static Workflow loadWorkflowState(WorkflowDataStore workflowDataStore, String workflowStateGetUrlApi) throws Exception {
		String state = TLSHttpsRequestor.executeGet(workflowStateGetUrlApi,
				new Object[] { workflowDataStore.findExecutionId(), workflowDataStore.findAccountId() },
				new Object[] { "execution_id", "account_id" }, FileUtil.getAPIkey());
		if (state != null && state.trim().startsWith("http")) {
			state = TLSHttpsRequestor.downloadWithPresignedUrl(state.trim(), true);
		}
		Workflow workflow = state == null ? null : JsonObjectMapperUtil.getObjectFromJsonString(state, Workflow.class);
		if (workflow == null || workflow.getStateMachine() == null) {
			throw new Exception("No saved state for workflow execution " + workflowDataStore.findExecutionId());
		}
		return workflow;
	}

	// The responses of response_json_mapping (label, description, source_mapping, format), from the outputs
	@SuppressWarnings("unchecked")
	public void generateResponses() {
		if (responseJsonMapping == null) {
			return;
		}
		Map<String, Object> sourceMappings = new LinkedHashMap<>();
		for (Map<String, Object> mapping : responseJsonMapping) {
			sourceMappings.put(String.valueOf(mapping.get("label")), mapping.get("source_mapping"));
		}
		Map<String, Object> pruned = DynamicParamExtractor.resolveMap(sourceMappings, this);
		JSONArray responses = new JSONArray();
		for (Map<String, Object> mapping : responseJsonMapping) {
			JSONObject response = new JSONObject(mapping);
			response.put("data", pruned.get(String.valueOf(mapping.get("label"))));
			responses.add(response);
		}
		responseJson = responses.toJSONString();
		prunedResponseJson = new JSONObject(pruned).toJSONString();
		logger.info("Workflow responses generated for execution ", getWorkflowDataStore().findExecutionId());
	}

	public void uploadResponseFiles() {
		if (responseJson != null) {
			WorkflowFileUploader.uploadResponseFilesToS3(generateBaseFilePath() + "response.json", responseJson,
					generateBaseFilePath() + "pruned_response.json", prunedResponseJson, s3PreSignedURLInfo, new LogFormat());
		}
	}
}
