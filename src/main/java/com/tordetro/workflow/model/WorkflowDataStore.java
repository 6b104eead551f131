/*
 * Holds the data that a running workflow passes between steps: a context map of identifiers and
 * settings, and an outputs map keyed by output name. The context can be filled from a colon-joined
 * execution id and turned back into one; the fourth part is the account id, run through
 * CryptographicUtil. Both maps are created on first use, so their getters never return null. Most
 * find methods read context entries as strings.
 */
package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.workflow.model.Action.Action;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)

public class WorkflowDataStore {

	private static final CustomLogger logger = CustomLogger.getLogger(WorkflowDataStore.class);

	/**
	 * These constants are also the JSON keys of the two maps, so renaming them changes the JSON
	 * format.
	 */
	public static final String CONTEXT_KEY = "context";
	public static final String OUTPUTS_KEY = "outputs";

	@JsonProperty(CONTEXT_KEY)
	private Map<String, Object> context;

	@JsonProperty(OUTPUTS_KEY)
	private Map<String, Object> outputs;

	public WorkflowDataStore() {

	}

	/**
	 * Builds the context straight from an execution id. On a malformed id the error is only
	 * logged, so the object may hold an empty or partial context.
	 */
	public WorkflowDataStore(String contextExecutionId) {
		this.setContextUsingExecutionId(contextExecutionId);
	}

	public Map<String, Object> getContext() {
		if (context == null) {
			context = new HashMap<>();
		}
		return context;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	/**
	 * Expects exactly four colon-separated parts: execution, state, action and encrypted account.
	 * For example, e1:s2:a3:<cipher> gives execution_id e1, current_state_id s2 and
	 * current_action_id a3. Any other count is logged and ignored. A null id throws inside the try
	 * and is only logged. If decryption throws, the first three entries are already stored.
	 */
	public void setContextUsingExecutionId(String contextExecutionId) {
		if (context == null) {
			context = new HashMap<>();
		}
		try {
			// Split the input by colon
			String[] parts = contextExecutionId.split(":");

			if (parts.length == 4) {
				context.put("execution_id", parts[0]);
				context.put("current_state_id", parts[1]);
				context.put("current_action_id", parts[2]);
				context.put("account_id", CryptographicUtil.decrypt(parts[3]));
				// True unless the property is.cloud.saws reads true; when the property is absent,
				// the default false makes this true.
				context.put("is_on_prem_saws", !(Boolean.parseBoolean(
						FileUtil.getPropertyWithDefault("is.cloud.saws","false"))));

				logger.info("Execution ID: {}", context.get("execution_id"));
				logger.info("State ID: {}", context.get("current_state_id"));
				logger.info("Action ID: {}", context.get("current_action_id"));
				logger.info("Account ID: {}", context.get("account_id"));
				logger.info("isOnPremSaws: {}", context.get("is_on_prem_saws"));
			} else {
				logger.error("Invalid context execution ID format. Context execution id: {}", contextExecutionId);
			}
		} catch (Exception e) {
			logger.error("Error while reading context execution ID: {}", e.getMessage());
		}
	}

	public Map<String, Object> getOutputs() {
		if (outputs == null) {
			outputs = new HashMap<>();
		}
		return outputs;
	}

	public void setOutputs(Map<String, Object> outputs) {
		this.outputs = outputs;
	}

	public void setOutput(String key, Object output) {
		if (outputs == null) {
			outputs = new HashMap<>();
		}
		outputs.put(key, output);
	}

	public void appendContext(String key, Object value) {
		if (context == null) {
			System.out.println("Creating new context");
			context = new HashMap<>();
		}
		context.put(key, value);
	}

	public void clearOutput(String key) {
		getOutputs().remove(key);
	}

	/**
	 * Replaces the map instead of clearing it, so a reference taken earlier from getOutputs keeps
	 * its old entries.
	 */
	public void clearOutputs() {
		setOutputs(new HashMap<>());
	}

	public Object findOutput(String key) {
		return getOutputs().get(key);
	}

	/**
	 * Needs a non-null state and action. These two ids are the ones that
	 * generateContextExecutionId later joins.
	 */
	public void updateStateIdAndActionIdInContext(State state, Action action) {
		this.getContext().put("current_state_id", state.getId());
		this.getContext().put("current_action_id", action.getId());
	}

	public void removeIdsFromContext() {
		this.getContext().remove("current_state_id");
		this.getContext().remove("current_action_id");
	}

	/**
	 * The inverse of setContextUsingExecutionId. Any missing entry becomes the text null, and the
	 * account id is encrypted before joining, so the result parses back into four parts only if no
	 * piece contains a colon.
	 */
	public String generateContextExecutionId() {
		String stateId = String.valueOf(this.findCurrentStateId());
		String actionId = String.valueOf(this.findCurrentActionId());
		String executionId = String.valueOf(this.findExecutionId());
		String accountId = String.valueOf(this.findAccountId());
		accountId = CryptographicUtil.encrypt(accountId); // encrypting account id
		String result = String.format("%s:%s:%s:%s", executionId, stateId, actionId, accountId);
		logger.info("Context Execution id : {}", result);
		return result;
	}

	public String findAccountId() {
		return String.valueOf(this.getContext().get("account_id"));
	}

	public String findExecutionId() {
		return String.valueOf(this.getContext().get("execution_id"));
	}

	/**
	 * A missing entry gives the text null, which parses as false.
	 */
	public boolean findIsOnPremSaws() {
		return Boolean.valueOf(String.valueOf(this.getContext().get("is_on_prem_saws")));
	}

	public String findCurrentStateId() {
		return String.valueOf(this.getContext().get("current_state_id"));
	}

	public String findCurrentActionId() {
		return String.valueOf(this.getContext().get("current_action_id"));
	}

	public String findBrowserWebSocketConnectionId() {
		return String.valueOf(this.getContext().get("browser_websocket_connection_id"));
	}

	/**
	 * Unlike the other find methods, returns an empty string rather than the text null when the
	 * key is absent or its value is null.
	 */
	public String findToolId() {
		return this.getContext().containsKey("tool_id") && this.getContext().get("tool_id") != null
				? String.valueOf(this.getContext().get("tool_id"))
				: "";
	}

	public String findToolName() {
		return this.getContext().containsKey("tool_name") && this.getContext().get("tool_name") != null
				? String.valueOf(this.getContext().get("tool_name"))
				: "";
	}

	public static void main(String[] args) {
		String config = "{\r\n" + "        \"context\": {\r\n" + "            \"country\": \"TT\",\r\n"
				+ "            \"instance\": \"CLOUD_QA\",\r\n" + "            \"records_per_page\": 100\r\n"
				+ "        }\r\n" + "    }";

		WorkflowDataStore dataStore = JsonObjectMapperUtil.getObjectFromJsonString(config, WorkflowDataStore.class);

		System.out.println(dataStore.getContext());
	}
}
