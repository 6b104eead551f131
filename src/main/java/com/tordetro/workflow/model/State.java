/*
 * Models one step of a workflow as a Jackson bean: its id, the next step on success and on error,
 * its progress markers, and the actions it runs. Several getters store a default into their field
 * the first time they see it unset, so reading a State also changes it. The instance methods check
 * or update progress across all of the state's actions. The static findPendingState returns the
 * first state in a map that RefExecutionState treats as pending.
 */
package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.WebhookAction;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Null fields are skipped on write, but the defaulting getters run first, so next_state,
 * next_state_on_error, state_type, current_execution_state and proceed_on_failure are always
 * written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)

public class State {

	private static final CustomLogger logger = CustomLogger.getLogger(State.class);

	@JsonProperty("id")
	private String id;

	@JsonProperty("state_name")
	private String stateName;

	@JsonProperty("state_type")
	private String stateType;

	@JsonProperty("next_state")
	private String nextState;

	@JsonProperty("next_state_on_error")
	private String nextStateOnError;

	@JsonProperty("current_execution_state")
	private String currentExecutionState;

	@JsonProperty("current_execution_status")
	private String currentExecutionStatus;

	@JsonProperty("proceed_on_failure")
	private Boolean proceedOnFailure;

	@JsonProperty("actions")
	private List<Action> actions;

	/**
	 * Whatever Util.isNullOrEmpty reports as empty is replaced by END, and that value is kept in
	 * the field.
	 */
	public String getNextStateOnError() {
		if (Util.isNullOrEmpty(nextStateOnError)) {
			this.nextStateOnError = "END";
		}
		return nextStateOnError;
	}

	/**
	 * Acts as a setter despite its get prefix. Jackson does not treat a one-argument get method as
	 * a setter, so JSON reaches this field through its annotation instead.
	 */
	public void getNextStateOnError(String onError) {
		this.nextStateOnError = onError;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	/**
	 * A state with no explicit value proceeds on failure; the default true is stored on first
	 * read.
	 */
	public Boolean getProceedOnFailure() {
		if (proceedOnFailure == null) {
			proceedOnFailure = true;
		}
		return proceedOnFailure;
	}

	public void setProceedOnFailure(Boolean proceedOnFailure) {
		this.proceedOnFailure = proceedOnFailure;
	}

	public String getCurrentExecutionState() {
		if (this.currentExecutionState == null) {
			this.currentExecutionState = "NOT_STARTED";
		}
		return currentExecutionState;
	}

	public void setCurrentExecutionState(String currentExecutionState) {
		this.currentExecutionState = currentExecutionState;
	}

	public String getCurrentExecutionStatus() {
		return currentExecutionStatus;
	}

	public void setCurrentExecutionStatus(String currentExecutionStatus) {
		this.currentExecutionStatus = currentExecutionStatus;
	}

	/**
	 * Defaults to task only when empty; other casings, such as TASK, are returned as given.
	 */
	public String getStateType() {
		if (Util.isNullOrEmpty(this.stateType)) {
			stateType = "task";
		}
		return stateType;
	}

	public void setStateType(String type) {
		this.stateType = type;
	}

	public String getNextState() {
		if (Util.isNullOrEmpty(nextState)) {
			nextState = "END";
		}
		return nextState;
	}

	public void setNextState(String nextState) {
		this.nextState = nextState;
	}

	public String getId() {
		return id;
	}

	public void setId(String stateId) {
		this.id = stateId;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void updateStateMetadata(String state, String status) {
		setCurrentExecutionState(state);
		setCurrentExecutionStatus(status);
	}
	
	/**
	 * Marks the state and each action as ERRORED with FAILURE. Throws if actions is null, since
	 * the loop reads the list directly.
	 */
	public void errorAllActions() {
		setCurrentExecutionState("ERRORED");
		setCurrentExecutionStatus("FAILURE");
		for (Action action: getActions()) {
			action.setCurrentExecutionState("ERRORED");
			action.setCurrentExecutionStatus("FAILURE");
		}
	}

	/**
	 * Returns the first action whose id equals actionId, or null when none match; an action with a
	 * null id throws.
	 */
	public Action findAction(String actionId) {
		for (Action action : this.actions) {
			if (action.getId().equals(actionId)) {
				return action;
			}
		}
		return null;
	}

	// returns a state that needs to run
	public static State findPendingState(Map<String, State> stateAcitonIdStatuses) {

		if(stateAcitonIdStatuses == null) return null;
		
		String key;
		State state = null;
		try
		{
			
			Iterator<String> iterator = stateAcitonIdStatuses.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next();
				state = stateAcitonIdStatuses.get(key);
				// The result follows the map's iteration order, so when several states are
				// pending, which one is returned depends on the map type. A null value throws, is
				// caught below, and ends the scan with null.
				if (RefExecutionState.isPending(state.getCurrentExecutionState())) {
					return state;
				}
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;

	}

	/**
	 * True when RefExecutionState.isErrored accepts every action's state, including when the list
	 * is empty. A null list throws inside the try and yields false.
	 */
	public boolean isStateErrored() {
		try {
			for (Action action : getActions()) {
				if (!RefExecutionState.isErrored(action.getCurrentExecutionState())) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			logger.error("Error while checking if state is errored: " + e.getMessage(), e);
			return false;
		}
	}

	public boolean shouldStopExecution() {

		// Stops only when all actions have errored and proceed_on_failure is false; with the
		// default of true, an all-errored state still continues.
		if (isStateErrored() &&  !getProceedOnFailure()) {
			return true;
		}

		return false;
	}

	/**
	 * Parses a sample state and casts its first action to WebhookAction, which succeeds only if
	 * Action deserialization picks that subtype for action_type WEBHOOK.
	 */
	public static void main(String[] args) {
		String config = "{\r\n" + "                \"state_id\": \"step_1\",\r\n"
				+ "                \"state_name\": \"cerillion_and_sigma_dpm\",\r\n"
				+ "                \"state_type\": \"TASK\",\r\n" + "                \"next_state\": \"step_2\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"current_execution_state\":\"\",\r\n" + "                \"actions\": [\r\n"
				+ "                    {\r\n" + "                        \"seq_id\": 1,\r\n"
				+ "                        \"action_id\": \"api\",\r\n"
				+ "                        \"action_type\": \"WEBHOOK\",\r\n"
				+ "                        \"label\": \"Cerillion CRM & Sigma DPM\",\r\n"
				+ "                        \"timeout\": 120,\r\n"
				+ "                        \"display_on_ui\": true,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true,\r\n"
				+ "                        \"include_tordetro_metadata_in_payload\": true,\r\n"
				+ "                        \"source_id\": \"3421511\",\r\n"
				+ "                        \"url\": \"/V1/trigger-Tordetro-bot/\",\r\n"
				+ "                        \"method\": \"POST\",\r\n" + "                        \"payload\": {\r\n"
				+ "                            \"tordetro_metadata\": {\r\n"
				+ "                                \"execution_id\": \"$$.execution_id\",\r\n"
				+ "                                \"instance\": \"$$.context.instance\"\r\n"
				+ "                            },\r\n"
				+ "                            \"customer_id\": \"$$.context.customer_id\",\r\n"
				+ "                            \"bu_id\": \"$$.context.country\"\r\n"
				+ "                        },\r\n" + "                        \"output_key\": \"crm_data\"\r\n"
				+ "                    }\r\n" + "                ]\r\n" + "            }";
		
		State state = JsonObjectMapperUtil.getObjectFromJsonString(config, State.class);

		System.out.println(state.getId());

		Action action = state.getActions().get(0);

		System.out.println(action.getId());

		WebhookAction webhookAction = (WebhookAction) action;

		System.out.println(webhookAction.getIncludeTordeTroMetadataInPayload());
	}

}
