/*
 * Models a whole workflow as a Jackson bean: a name, the id of the state to start from, a default
 * timeout, an overall progress marker and the ordered list of states, with findState looking up a
 * state by its id.
 */
package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)

public class StateMachine {

	@JsonProperty("state_machine_name")
	private String stateMachineName;

	@JsonProperty("start_state")
	private String startState;
	
	@JsonProperty("default_timeout")
	private Long defaultTimeout;

	@JsonProperty("current_execution_state")
	private String currentExecutionState;

	@JsonProperty("states")
	private List<State> states;
	
	public String getStateMachineName() {
		return stateMachineName;
	}

	public void setStateMachineName(String stateMachineName) {
		this.stateMachineName = stateMachineName;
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

	public String getStartState() {
		return startState;
	}

	public void setStartState(String startState) {
		this.startState = startState;
	}

	public List<State> getStates() {
		return states;
	}

	public void setStates(List<State> states) {
		this.states = states;
	}

	public void setDefaultTimeout(Long timeout) {
		this.defaultTimeout = timeout;
	}
	
	/**
	 * An unset timeout becomes 120 and is stored, so later serialization writes 120 as well.
	 */
	public Long getDefaultTimeout() {
		if(defaultTimeout == null) {
			defaultTimeout = 120L;
		}
		return defaultTimeout;
	}

	/**
	 * A linear scan that returns the first state whose id equals stateId, or null if none match. A
	 * null states list, or a state with a null id, throws.
	 */
	public State findState(String stateId) {
		for (State state : this.states) {
			if (state.getId().equals(stateId)) {
				return state;
			}
		}
		return null;
	}

}
