package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.DateUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.S3PreSignedURLInfo;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.LogHandler;
import com.tordetro.workflow.service.WorkflowFileUploader;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Each action_type value picks the concrete subclass on deserialization, and these names must
 * match the ones returned by getActionType.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include= JsonTypeInfo.As.PROPERTY, property="action_type")
@JsonSubTypes({ 
	@JsonSubTypes.Type(value = RestAction.class, name = "REST"), 
	@JsonSubTypes.Type(value = WebhookAction.class, name = "WEBHOOK"), 
	@JsonSubTypes.Type(value = DataProcessorAction.class, name = "DATA_PROCESSOR"),
	@JsonSubTypes.Type(value = JdbcAction.class, name  = "JDBC"), 
	@JsonSubTypes.Type(value = LambdaCodeExecutionAction.class, name = "LAMBDA_CODE_EXECUTION"),
	@JsonSubTypes.Type(value = CustomFunctionAction.class, name = "CUSTOM_FUNCTION")
	})
public class Action {

	private static final CustomLogger logger = CustomLogger.getLogger(Action.class);

	@JsonProperty("id")
	protected String id;

	@JsonProperty("seq_id")
	protected int seqId;

	@JsonProperty("source_id")
	protected String sourceId;

	@JsonProperty("label")
	protected String label;

	@JsonProperty("action_type")
	protected String actionType;

	@JsonProperty("display_on_ui")
	protected boolean displayOnUi;

	@JsonProperty("current_execution_state")
	protected String currentExecutionState;

	@JsonProperty("current_execution_status")
	protected String currentExecutionStatus;

	@JsonProperty("start_time")
	protected Long startTime;

	@JsonProperty("end_time")
	protected Long endTime;

	@JsonProperty("output_file_path")
	protected String outputFilePath;
	
	@JsonProperty("raw_output_file_path")
	protected String rawOutputFilePath;
	
	@JsonProperty("timeout")
	protected Long timeout;
	
	@JsonProperty("upload_raw_response_to_cloud")
	protected Boolean uploadRawResponseToCloud; 
	
	@JsonProperty("save_to_file")
	protected Boolean saveToFile; 
	
	@JsonProperty("output_mapping")
	protected Map<String, Object> outputMapping;    //creating map of string and object, so that user can map output of response/result to that variable

	@JsonProperty("iterator_params")
	protected Map<String, Object> iteratorParameters;
	
	/*
	 * Returns the action type. If it was not set explicitly, it is derived
	 * from the subclass of this Action object.
	 */
	public String getActionType() {
		
		// An explicit value wins. Jackson consumes action_type to choose the subclass and by
		// default does not set it on this field, so the type is derived from the runtime class. A
		// plain Action with no explicit type gives null.
		if(Util.isNotNullOrEmpty(actionType)) {
			return actionType;
		}else if(this instanceof WebhookAction) {
			return "WEBHOOK";
		}else if(this instanceof RestAction) {
			return "REST";
		}else if(this instanceof LambdaCodeExecutionAction) {
			return "LAMBDA_CODE_EXECUTION";
		}else if(this instanceof DataProcessorAction){
			return "DATA_PROCESSOR";
		}else if(this instanceof JdbcAction) {
			return "JDBC";
		}else if(this instanceof CustomFunctionAction) {
			return "CUSTOM_FUNCTION";
		} else {
			logger.error("Unknown subclass of Action");
		}

		return null;
		
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
	public Boolean getUploadRawResponseToCloud() {
		// A missing value is stored and returned as false, so this getter never returns null.
		if(uploadRawResponseToCloud == null) {
			uploadRawResponseToCloud = false;
		}
		return uploadRawResponseToCloud;
	}

	public void setUploadRawResponseToCloud(Boolean uploadRawResponseToCloud) {
		this.uploadRawResponseToCloud = uploadRawResponseToCloud;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	public int getSeqId() {
		return seqId;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public String getCurrentExecutionState() {
		// A missing state is stored and returned as NOT_STARTED.
		if(currentExecutionState == null){
			currentExecutionState = "NOT_STARTED";
		}
		return currentExecutionState;
	}

	public void setCurrentExecutionState(String currentExecutionState) {
		this.currentExecutionState = currentExecutionState;
	}

	public boolean getDisplayOnUi() {
		return displayOnUi;
	}

	public void setDisplayOnUi(boolean displayOnUi) {
		this.displayOnUi = displayOnUi;
	}

	public String getCurrentExecutionStatus() {
		return currentExecutionStatus;
	}

	public void setCurrentExecutionStatus(String currentExecutionStatus) {
		this.currentExecutionStatus = currentExecutionStatus;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}
	
	public String getOutputFilePath() {
		return this.outputFilePath;
	}
	
	public void setRawOutputFilePath(String rawOutputFilePath) {
		this.rawOutputFilePath = rawOutputFilePath;
	}
	
	public String getRawOutputFilePath() {
		return this.rawOutputFilePath;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String actionId) {
		this.id = actionId;
	}
	
	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public Boolean getSaveToFile() {
		// A missing value is stored and returned as true, so results are saved to file unless
		// saving is turned off explicitly.
		if(saveToFile == null) {
			saveToFile = true;
		}
		return saveToFile;
	}

	public void setSaveToFile(Boolean saveToFile) {
		this.saveToFile = saveToFile;
	}

    public Map<String, Object> getOutputMapping() {
		return outputMapping;
	}

	public void setOutputMapping(Map<String, Object> responseMapping) {
		this.outputMapping = responseMapping;
	}

	public Map<String, Object> getIteratorParameters() {
		return iteratorParameters;
	}

	public void setIteratorParameters(Map<String, Object> iteratorParameters) {
		this.iteratorParameters = iteratorParameters;
	}
	
	/**
	 * Executes the action with the provided workflow, state, source configuration, and webhook payload.
	 *
	 * @param workflow The workflow to which the action belongs.
	 * @param state The current state of the workflow.
	 * @param sourceConfig The source configuration associated with the action.
	 * @param webhookPayload The payload received from a webhook, if any.
	 * @return The result of the action execution as a string.
	 * @throws Exception If an error occurs during action execution.
	 */
	public String execute(Workflow workflow, State state, SourceConfig sourceConfig, JSONObject webhookPayload ) throws Exception {
		// This base implementation performs no work and returns null.
		return null;
	}

	/**
	 * Saves the provided output content to the workflow data store and uploads it to S3 if required.
	 *
	 * @param workflowDataStore The data store associated with the workflow.
	 * @param content The output content to be saved.
	 * @param s3PreSignedUrlInfo Pre-signed URL information for S3 upload, if applicable.
	 * @param logFormat The logging format used for messages related to this operation.
	 */
	public void saveOutput(WorkflowDataStore workflowDataStore, String content, S3PreSignedURLInfo s3PreSignedUrlInfo, LogFormat logFormat) {

		try {
			// The output goes into the data store before the file is written, so the store keeps
			// it even if file generation fails. Errors are logged and never thrown.
			Object parsedOutput = JsonUtil.parseToJson(content);
			workflowDataStore.setOutput(getId(), parsedOutput);
			WorkflowFileUploader.generateFile(outputFilePath,
					parsedOutput, s3PreSignedUrlInfo,logFormat);

			logger.info("Action output updated for action id :", getId());

		} catch (Exception e) {
			logger.error("Error while saving action output. Error :", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Clears the output data of a specific action from the provided workflow data store.
	 *
	 * @param workflowDataStore The workflow data store from which the output data should be cleared.
	 */
	public void clearOutputData(WorkflowDataStore workflowDataStore) {
		workflowDataStore.clearOutput(getId());
	}


	/**
	 * Generates the file path for storing the results of an action within a specific state.
	 *
	 * @param state The state to which the action belongs.
	 * @return The generated file path for storing the action results.
	 */
	public String generateActionResultsFilePath(State state){
		// For example, state "s1" and action "a2" give "s1_a2.json". A null id is formatted as
		// "null".
		return String.format("%s_%s.json", state.getId(), id);
	}


	/**
	 * Generates the file path for storing the raw results of an action within a specific state.
	 *
	 * @param state The state to which the action belongs.
	 * @return The generated file path for storing the raw action results.
	 */
	public String generateRawActionResultsFilePath(State state){
		// For example, state "s1" and action "a2" give "s1_a2_raw.json", next to the processed
		// file.
		return String.format("%s_%s_raw.json", state.getId(), id);
	}


	/**
	 * Updates the metadata of the action, including file paths and execution states, in the specified workflow data store.
	 *
	 * @param workflowDataStore The data store associated with the workflow.
	 * @param resultsFilePath The file path where the action results are stored.
	 * @param outputData The output data produced by the action.
	 * @param state The current execution state of the action (e.g., "COMPLETED").
	 * @param status The execution status of the action (e.g., "SUCCESS" or "FAILURE").
	 */
	public void updateActionMetadata(WorkflowDataStore workflowDataStore, String resultsFilePath, Object outputData, String state, String status) {
		setOutputFilePath(resultsFilePath);
		workflowDataStore.setOutput(getId(), outputData);
		setCurrentExecutionState(state);
		setCurrentExecutionStatus(status);
	}


	/**
	 * Saves the results of the action to the workflow, handling various execution and action types.
	 *
	 * @param workflow The workflow to which the action belongs.
	 * @param state The current state of the workflow.
	 * @param actionResults The results generated by the action.
	 * @param workflowStateGetUrlApi The API endpoint for retrieving workflow state information, if applicable.
	 * @return {@code true} if the workflow execution should be stopped due to errors in the action or state, {@code false} otherwise.
	 */
	public boolean saveActionResults(Workflow workflow, State state, String actionResults, String workflowStateGetUrlApi) {
		try {

			// The lambda check comes first, so lambda actions go to their own handler even when
			// they are marked errored.
			if(RefActionType.isLambdaCodeExecution(getActionType())){
				((LambdaCodeExecutionAction) this).saveActionResultsHandler(workflow, state);
				return false;

			}else if(RefExecutionState.isErrored(getCurrentExecutionState())){ // If action was Errored

				// An errored action stops the workflow only when its state is errored too.
				// Otherwise execution continues.
				if(RefExecutionState.isErrored(state.getCurrentExecutionState())){ //If action and state both were errored
					logger.info("Both state and action are in an errored state. Execution will be stopped.");
					return true;

				}else{
					logger.info("Action encountered an error; however, the state remains stable. Resuming execution...");
					return false;
				}

			}else if(RefActionType.isWebhook(getActionType())) {
				((WebhookAction) this).saveActionResultsHandler(workflow, state, actionResults, workflowStateGetUrlApi);

			}else {
				executeActionCompletionFlow(workflow, state, actionResults);
			}

			return false;
		} catch (Exception e) {
			logger.error("Failed to save action results for action ID '"+state.getId()+"': ", e);
			LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Error while saving action results for action '"+state.getId()+"': "+e.getMessage());
			// Any exception while saving results stops the workflow.
			return true;
		}
	}


	/**
	 * Handles errors that occur during workflow execution, updating the state and execution metadata accordingly.
	 *
	 * @param workflow The workflow to which the action belongs.
	 * @param state The current state of the workflow.
	 * @param errorMessage The error message to be logged and displayed.
	 * @param stopExecution A flag indicating whether the workflow execution should be stopped.
	 */
	public void handleError(Workflow workflow, State state, String errorMessage, boolean stopExecution) {
		try {

			// This is resolved before the action is marked ERRORED, so a missing state throws into
			// the catch with the action metadata unchanged.
			State currentState = workflow.getStateMachine().findState(state.getId());
			logger.error(errorMessage);
			updateActionMetadata(workflow.getWorkflowDataStore(),null, null, "ERRORED", "FAILURE");

			// This runs after this action has been marked ERRORED, so any check the state makes
			// over its actions sees the failure.
			boolean shouldStopExecutionBasedOnActionStates = currentState.shouldStopExecution();
			// Either the caller's flag or the state's own check makes this the final message and
			// routes the state to its error transition.
			boolean isLastMsg = stopExecution || shouldStopExecutionBasedOnActionStates;

			LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), errorMessage, isLastMsg, 500);

			if(isLastMsg) {
				handleLastMessage(workflow, currentState);
			}
		} catch (Exception e) {
			logger.error("Unable to handle error. Error: ", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Marks the state machine and the given state as errored and routes the state to its error transition.
	 *
	 * @param workflow The workflow to which the state belongs.
	 * @param currentState The current state being processed when the error occurred.
	 */
	public void handleLastMessage(Workflow workflow, State currentState) {
		logger.info("Setting",currentState.getCurrentExecutionState(), "state status to ERRORED.");
		workflow.getStateMachine().setCurrentExecutionState("ERRORED");
		currentState.updateStateMetadata("ERRORED", "FAILURE");
		// The next state becomes the error transition, so the workflow continues along its error
		// path.
		currentState.setNextState(currentState.getNextStateOnError());
	}


	/**
	 * Calculates the time passed (in seconds) since the action started, based on the current epoch time.
	 *
	 * @return The time passed (in seconds) since the action started.
	 */
	public int findExecutionTimePassed() {

		long currentTime = DateUtil.getCurrentEpochTimeInMillis();

		// startTime must be set, because a null start time fails on unboxing.
		long timePassed = currentTime - getStartTime();
		// The division truncates toward zero. For example, 2,999 ms gives 2 seconds.
		int timePassedInSecs = (int) (timePassed/1000L);

		logger.info("Time passed (in seconds) for action ", id, " is ", timePassedInSecs);

		return timePassedInSecs;
	}


	/**
	 * Generates a string representation of the action results to be written,
	 * removes TordeTro Metadata, and optionally encrypts the data.
	 *
	 * @param results The results to be processed.
	 * @return The processed and potentially encrypted action results as a string.
	 */
	public String generateActionResultsDataToWrite(Object results){

		// A null result becomes the text "null".
		String stringifiedResults = String.valueOf(results);
		stringifiedResults = removeTordetroMetadata(stringifiedResults);
		// Results are encrypted unless is.cloud.saws is "true". A missing property therefore means
		// encrypted.
		boolean isCloudSaws = Boolean.parseBoolean(FileUtil.getPropertyWithDefault("is.cloud.saws", "false"));
		if(!isCloudSaws) {
			stringifiedResults = CryptographicUtil.encrypt(stringifiedResults);
		}
		return stringifiedResults;
	}

	public String removeTordetroMetadata(String actionResults){
		String modifiedActionResults = actionResults;
		final String TORDETRO_METADATA_KEY = "tordetro_metadata";

		try {

			// Only the top-level tordetro_metadata key is removed. Input that is not a JSON
			// object, or that fails to parse, is returned unchanged.
			JSONObject actionResultsJson = JsonUtil.parseToJsonObject(modifiedActionResults);
			
			if(actionResultsJson!=null && actionResultsJson.containsKey(TORDETRO_METADATA_KEY)){

				actionResultsJson.remove(TORDETRO_METADATA_KEY);
				modifiedActionResults = actionResultsJson.toJSONString();
			}
			
		} catch (Exception e) {
			logger.error("Error while removing TordeTro Metadata from action results. Error :", e.getMessage());
			e.printStackTrace();
		}

		return modifiedActionResults;
	}



	
	public void executeActionCompletionFlow(Workflow workflow, State state, String actionResults) {
		
		try {
			String resultsFilePath = workflow.generateBaseFilePath() + generateActionResultsFilePath(state);
			// The raw upload uses the same path as the processed results. The boolean passed to
			// generateFile is the only thing that tells the two calls apart.
			if(getUploadRawResponseToCloud()) {
				uploadRawResults(workflow, state, actionResults, resultsFilePath);
			}

			// Text that is not JSON is kept as it is, so the data store receives either parsed
			// JSON or the original string.
			Object outputData = JsonUtil.parseToJsonOrReturn(actionResults);
			String generatedFilePath = "";
			// This uses the same default as getSaveToFile, so a null means save. When saving is
			// skipped, "" is recorded as the output file path.
			if(saveToFile == null || saveToFile){
				generatedFilePath = saveResultsToFile(workflow, state, actionResults, resultsFilePath);
			}
			
			// This runs only if the steps above did not throw. A failure earlier leaves the state
			// and action not marked COMPLETED.
			updateWorkflowForActionCompletion(workflow, state, outputData, generatedFilePath);
			LogHandler.sendActionCompletionLogToUI(workflow, state, this);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while executing action completion flow. Error: ", e.getMessage());
		}
	}


	public void updateWorkflowForActionCompletion(Workflow workflow, State state, Object outputData, String resultsFilePath) {
		
		try {
			

			// The state is marked COMPLETED before the action, and the context ids are updated
			// last.
			State currentState = workflow.getStateMachine().findState(state.getId());
			currentState.updateStateMetadata("COMPLETED", "SUCCESS");
			updateActionMetadata(workflow.getWorkflowDataStore(), resultsFilePath, outputData, "COMPLETED", "SUCCESS");
			workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);

		} catch (Exception e) {
			logger.error("Error while updating workflow for action completion. Error: ", e.getMessage());
			e.printStackTrace();
		}
	}


	public String saveResultsToFile(Workflow workflow, State state, Object outputData, String resultsFilePath) {

		try {
			// On failure the incoming path is returned unchanged, so callers still record a path
			// even though no file was written.
			resultsFilePath = WorkflowFileUploader.generateFile(resultsFilePath, generateActionResultsDataToWrite(outputData),
					false,workflow.getS3PreSignedURLInfo(), new LogFormat());
			logger.info("Action results saved to", resultsFilePath);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while saving action results to file. Error: ", e.getMessage());
		}
		return resultsFilePath;
	}


	public void uploadRawResults(Workflow workflow, State state, String actionResults, String resultsFilePath) {
		
		logger.info("Uploading raw results to S3 for", id);
		
		try {
			
			// Metadata is stripped from the raw upload too, but the text is not encrypted.
			actionResults = removeTordetroMetadata(actionResults);
			resultsFilePath = WorkflowFileUploader.generateFile(resultsFilePath, actionResults,
					true,workflow.getS3PreSignedURLInfo(), new LogFormat());
		} catch (Exception e) {
			logger.error("Error while uploading raw results. Error: ", e.getMessage());
			e.printStackTrace();
		}
	}





	/**
	 * Generates response for action.
	 * with help of outputMapping user can map variable/column of the response recieved for REST/JDBC/Lambda and use this response in any subsequent states/actions.
	 * @param workflow
	 * @param iteration
	 * @return the response generated from the output mapping
	 * @throws ParseException
	 */
	protected String applyOutputMappings(Workflow workflow, Integer iteration) throws ParseException {

		String responseJson = DynamicParamExtractor.generateResponseByOutputMapping(outputMapping, workflow,0,iteration);

		return responseJson;
	}
	
	
	/**
	 * This method will allow user to filter the response data based on filter condition configured under iterator_params in action.
	 * each entry of response_filter has field_name, field_operator and field_value
	 * @param response
	 * @return the filtered response
	 * @throws ParseException
	 */
	protected String filterReponseData(String response) throws ParseException {

		JSONArray filterList = JsonUtil.getSafeJsonArray(JsonObjectMapperUtil.getJsonObjectFromObject(iteratorParameters), "response_filter");

		try {

			// Filters apply one after another, and each works on the response already narrowed by
			// the previous filter. If one throws, the response filtered so far is returned.
			for(Object filter : filterList) {
				JSONObject filterJson = (JSONObject)filter;

				if(filterJson != null && filterJson.containsKey("field_name") && filterJson.containsKey("field_operator") && filterJson.containsKey("field_value")) {

					String fieldName = String.valueOf(filterJson.get("field_name"));
					// field_name is expected in the form "prefix.list[index].property". For
					// example, "data.items[0].status" splits into "data.items" and "0].status",
					// giving list key "items" and property "status". A name with no "." before "["
					// yields the key "", and a name without "[" or without "." after it throws,
					// which the catch below handles.
					String[] listName = fieldName != null ? fieldName.split("\\[") : new String[2];
					String responseListKey = listName[0].lastIndexOf(".") != -1 ? listName[0].substring(listName[0].lastIndexOf(".")+1) : "";
					String propertyName = listName[1] != null ? listName[1].split("\\.")[1] : "";

					JSONObject responseJson = JsonUtil.parseToJsonObject(response);

					JSONArray responseList = JsonUtil.getSafeJsonArray(responseJson, responseListKey);

					// A response that is not a JSON object is treated as a bare JSON array and
					// filtered as a whole.
					if(responseJson == null) {
						responseList = JsonUtil.parseToJsonArray(response);
					}

					// Only list elements for which isEqual returns true are kept. They are
					// collected into a new JSONArray so the result can be written back as JSON.
					responseList = (JSONArray) responseList.stream().filter(listObj -> isEqual(listObj, propertyName, filterJson)).collect(Collector.of(JSONArray::new,ArrayList::add,(left, right) -> { left.addAll(right); return left; }));

					// The filtered list replaces the original under the same key, and every other
					// field of the object is left as it was.
					if(responseJson != null) {
						responseJson.put(responseListKey, responseList);
						response = responseJson.toJSONString();
					}else {
						response = responseList.toJSONString();
					}
				}
			}

			return response;
		}catch(Exception e) {
			e.printStackTrace();
			logger.error("Error while filterting response of REST API. Error :",e.getMessage());
		}

		return response;
	}

	// Decides whether a list element is kept. An element without the property is always dropped.
	// EQU keeps it on a case-insensitive match with the single field_value. INC keeps it if any
	// listed value matches, and EXC keeps it only if none match. Any other operator drops it.
	private Boolean isEqual(Object listObj, String propertyName, JSONObject filterJson) {

		JSONObject listJsonObj = (JSONObject) listObj;

		if(listJsonObj.containsKey(propertyName)) {

			String responseValue = String.valueOf(listJsonObj.get(propertyName));

			String fieldOperator = filterJson.get("field_operator") != null ? String.valueOf(filterJson.get("field_operator")) : "";

			if(fieldOperator.equalsIgnoreCase("EQU")) {
				String fieldValue = filterJson.get("field_value") != null ? String.valueOf(filterJson.get("field_value")) : "";

				return fieldValue.equalsIgnoreCase(responseValue);

			}else {

				// For INC and EXC, field_value must be a JSON array of candidate values.
				JSONArray fieldValues = filterJson.get("field_value") != null ? (JSONArray)filterJson.get("field_value") : new JSONArray();

				for(Object value: fieldValues) {

					String stringValue = String.valueOf(value);

					if(fieldOperator.equalsIgnoreCase("INC")) {
						if(stringValue.equalsIgnoreCase(responseValue)) {
							return true;
						}
					}else if(fieldOperator.equalsIgnoreCase("EXC")) {
						if(stringValue.equalsIgnoreCase(responseValue)) {
							return false;
						}
					}
				}

				if(fieldOperator.equalsIgnoreCase("EXC")) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Determines the timeout duration for the action.
	 * If a specific timeout value is set for the action, that value is used;
	 * otherwise, the default timeout specified in the state machine is used.
	 * If neither is set, a default value of 120 seconds is used.
	 *
	 * @param workflow The workflow associated with the action.
	 * @return The timeout duration for the action in seconds.
	 */
	public long findTimeout(Workflow workflow) {
		// The action's own timeout takes precedence, then the state machine default, then 120
		// seconds. For example, with no action timeout and a default of 300, this returns 300.
		Long timeout = 120L;

		// If timeout value is not set for action, then either consider default timeout or select 2 mins as timeout.
		if(getTimeout() == null) {
			// If default timeout is not set then assign 2 mins, i.e, 120 secs as timeout
			if(workflow.getStateMachine().getDefaultTimeout() != null) {
				timeout = workflow.getStateMachine().getDefaultTimeout();
			}
		}else {
			timeout = getTimeout();
		}

		return timeout;
	}


}
