/*
 * Builds JSON messages about workflow execution progress and pushes them to the browser through
 * ConnectionManager.sendWebsocketMessageWithRetry. Most senders read the connection id, execution
 * id and tool details from a WorkflowDataStore. They wrap the text in a nested envelope: outer
 * action/source/context, an inner message with query_id and status, and an innermost
 * message_content. The action start and completion helpers stamp times on the Action before
 * sending, so those times travel in the payload. Invalid workflows read their ids straight from
 * the raw workflow JSON, and SQL text uses its own payload shape.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.DateUtil;
import com.tordetro.websocket.ConnectionManager;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;

import org.json.simple.JSONObject;

public class LogHandler {

	private static final CustomLogger logger = CustomLogger.getLogger(LogHandler.class);

	/**
	 * Sends a non-final, non-completion message with status 200, so qry_status is PS, and carries
	 * no state or action fields.
	 */
	public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message) {

		JSONObject websocketPayload = generateWebsocketPayload(null, null,
				workflowDataStore.findBrowserWebSocketConnectionId(),
				workflowDataStore.findExecutionId(), message, false, false, workflowDataStore.findToolId(), workflowDataStore.findToolName(), 200);

		ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
	}
	public static void sendQueryToUI(WorkflowDataStore workflowDataStore, String query) {
		// Uses the SQL payload shape, which carries the query text but no timestamp, status or
		// tool fields.
		JSONObject websocketPayload=generateWebsocketPayloadForSql(query,workflowDataStore.findExecutionId(),workflowDataStore.findBrowserWebSocketConnectionId());
		ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
	}

	/**
	 * The caller chooses the status code; 500 maps qry_status to FL and any other value maps it to
	 * PS.
	 */
	public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message,
										  boolean isLastMsg, int statusCode) {

		JSONObject websocketPayload = generateWebsocketPayload(null, null,
				workflowDataStore.findBrowserWebSocketConnectionId(),
				workflowDataStore.findExecutionId(), message, false, isLastMsg, workflowDataStore.findToolId(), workflowDataStore.findToolName(), statusCode);

		ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
	}

	public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message,
			boolean isLastMsg) {

		JSONObject websocketPayload = generateWebsocketPayload(null, null,
				workflowDataStore.findBrowserWebSocketConnectionId(),
				workflowDataStore.findExecutionId(), message, false, isLastMsg, workflowDataStore.findToolId(), workflowDataStore.findToolName(), 200);

		ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
	}

	/**
	 * This is the only overload that passes state and action, so start/end times and ids are
	 * attached when both are non-null.
	 */
	public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, State state, Action action,
			String message, boolean isCompletionMsg, boolean isLastMsg) {

		JSONObject websocketPayload = generateWebsocketPayload(state, action,
				workflowDataStore.findBrowserWebSocketConnectionId(),
				workflowDataStore.findExecutionId(), message, isCompletionMsg, isLastMsg, workflowDataStore.findToolId(), workflowDataStore.findToolName(), 200);

		ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
	}

	public static void sendActionCompletionLogToUI(Workflow workflow, State state, Action action) {

		// The end time is set before the payload is built so end_time in the message carries it;
		// start_time carries whatever the action already holds.
		action.setEndTime(DateUtil.getCurrentEpochTimeInMillis());

		String logMessage = "Execution completed for state: " + state.getId() + " and action: " + action.getId() + ".";

		sendLogMessageToUI(workflow.getWorkflowDataStore(), state, action, logMessage, true, false);
	}

	public static void sendActionStartLogToUI(Workflow workflow, State state, Action action) {

		// The start time is stamped first so start_time in the payload reflects it; end_time
		// carries whatever the action currently holds.
		action.setStartTime(DateUtil.getCurrentEpochTimeInMillis());

		String logMessage = "Execution started for state: " + state.getId() + " and action: " + action.getId();

		sendLogMessageToUI(workflow.getWorkflowDataStore(), state, action, logMessage, false, false);
	}

	/**
	 * Every exception is caught and logged here, so a malformed workflow JSON never makes this
	 * method throw.
	 */
	public static void sendInvalidWFLogMessageToUI(JSONObject workflowJson, String message) {

		logger.info("Sending invalid workflow log message to UI.");

		try {

			JSONObject workflowDataStore = new JSONObject();

			// Two input shapes are accepted: query_metadata_info at the top level, or
			// workflow_data_store.context. If neither is present, the resulting
			// NullPointerException is caught below.
			if(workflowJson.containsKey("query_metadata_info")) {
				workflowDataStore = (JSONObject) workflowJson.get("query_metadata_info");
			}else {
				workflowDataStore = (JSONObject) ((JSONObject) workflowJson.get("workflow_data_store")).get("context");
			}

			// String.valueOf turns a missing key into the text "null" rather than a null value.
			String browserWSConnectionId = String.valueOf(workflowDataStore.get("browser_websocket_connection_id"));
			String executionId = String.valueOf(workflowDataStore.get("execution_id"));

			JSONObject websocketPayload = generateWebsocketPayload(browserWSConnectionId, executionId, message);

			ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
		} catch (Exception e) {

			logger.error("Error while sending invalid WF log message to UI. Error: ",e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fixed failure message: status 500, with completion and last-message flags both true
	 * and no tool fields.
	 */
	private static JSONObject generateWebsocketPayload(String browserWebsocketConnectionId, String executionId,
			String verboseMessage) {

		JSONObject websocketMessage = new JSONObject();
		// Because statusCode never changes from 500, qry_status below is always FL.
		int statusCode = 500;

		try {

			JSONObject messageContent = new JSONObject();

			messageContent.put("verbose_response", verboseMessage);
			messageContent.put("browser_websocket_connection_id", browserWebsocketConnectionId);
			messageContent.put("is_completion_msg", true);
			messageContent.put("timestamp", DateUtil.getCurrentEpochTimeInMillis());

			JSONObject messageObject = new JSONObject();

			messageObject.put("message_content", messageContent);
			messageObject.put("is_last_msg", true);
			messageObject.put("query_id", executionId);
			messageObject.put("status_code", statusCode);	
			messageObject.put("qry_status", statusCode == 500 ? "FL" : "PS");

			websocketMessage.put("action", "sendMessage");
			websocketMessage.put("source", "tordetroConnector");
			websocketMessage.put("context", "logSyncUI");
			websocketMessage.put("message", messageObject);

		} catch (Exception e) {

			logger.error("Error while generating websocket payload. Error :", e.getMessage());
			e.printStackTrace();
		}

		return websocketMessage;
	}

	/**
	 * Exceptions are caught, so a partly filled or empty envelope can be returned and still sent.
	 */
	private static JSONObject generateWebsocketPayload(State state, Action action,
			String browserWebsocketConnectionId, String executionId, String verboseMessage, boolean isCompletionMsg,
			boolean isLastMsg, String toolId, String toolName, int statusCode) {

		JSONObject websocketMessage = new JSONObject();

		try {

			JSONObject messageContent = new JSONObject();

			messageContent.put("verbose_response", verboseMessage);
			messageContent.put("browser_websocket_connection_id", browserWebsocketConnectionId);
			messageContent.put("is_completion_msg", isCompletionMsg);
			messageContent.put("timestamp", DateUtil.getCurrentEpochTimeInMillis());

			// Action timing and ids are added only when both state and action are non-null; the
			// plain log overloads pass nulls and skip this.
			updateMessageWithActionProps(messageContent, state, action);

			JSONObject messageObject = new JSONObject();

			messageObject.put("message_content", messageContent);
			messageObject.put("is_last_msg", isLastMsg);
			messageObject.put("query_id", executionId);
			messageObject.put("status_code", statusCode);
			messageObject.put("qry_status", statusCode == 500 ? "FL" : "PS");
			messageObject.put("tool_id", toolId);
			messageObject.put("tool_name", toolName);

			websocketMessage.put("action", "sendMessage");
			websocketMessage.put("source", "tordetroConnector");
			websocketMessage.put("context", "logSyncUI");
			websocketMessage.put("message", messageObject);

		} catch (Exception e) {

			logger.error("Error while generating websocket payload. Error :", e.getMessage());
			e.printStackTrace();
		}

		return websocketMessage;
	}

	public static JSONObject generateWebsocketPayloadForSql(String query,String executionId, String browserWebsocketConnectionId) {

		JSONObject messageContent = new JSONObject();

		// Adding fields to the message content
		messageContent.put("isSql",true);
		messageContent.put("query", query);
		messageContent.put("browser_websocket_connection_id", browserWebsocketConnectionId);

		// Creating the outer message structure
		JSONObject nestedWebsocketMessage = new JSONObject();
		nestedWebsocketMessage.put("message_content", messageContent);
		// is_json_content marks this message as structured content rather than a plain
		// verbose_response log line.
		nestedWebsocketMessage.put("is_json_content", true);
		nestedWebsocketMessage.put("query_id",executionId);

		// Creating the final WebSocket message
		JSONObject websocketMessage = new JSONObject();
		websocketMessage.put("action", "sendMessage");
		websocketMessage.put("source", "tordetroConnector");
		websocketMessage.put("context", "logSyncUI");
		websocketMessage.put("message", nestedWebsocketMessage);
		return websocketMessage;
	}

	/**
	 * Mutates the given message_content in place instead of returning a new object.
	 */
	private static void updateMessageWithActionProps(JSONObject message, State state, Action action) {

		if (state != null && action != null) {

			message.put("start_time", action.getStartTime());
			message.put("end_time", action.getEndTime());
			message.put("action_id", action.getId());
			message.put("state_id", state.getId());
		}
	}
}
