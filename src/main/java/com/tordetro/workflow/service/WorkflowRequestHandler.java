package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.util.HttpRequestUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.RestAction;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;

import java.util.Map;

public class WorkflowRequestHandler {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowRequestHandler.class);

    /**
     * Only GET and POST produce a response. PUT, DELETE and unknown methods leave responseData
     * null and end in the IllegalArgumentException below, which is thrown outside the try, so it
     * is not wrapped.
     */
    public static String executeHttpRequest(Workflow workflow, State state, RestAction action, Map<String, Object> headers, Map<String, Object> payload) {
        HttpResponseData responseData = null;
        try {
            switch (action.getMethod()) {
                case "GET":
                    if (action.getUrl().startsWith("http://")) {
                        responseData = HttpRequestUtil.sendGetRequest(action.getUrl(), headers);
                    } else {
                        // Header names and values go as two separate arrays taken from the same
                        // map.
                        responseData = TLSHttpsRequestor.executeGetWorkflow(action.getUrl(), new String[0], new String[0], headers.keySet().toArray(), headers.values().toArray());
                    }
                    break;
                case "PUT":
                    break;
                case "POST":
                    if (action.getUrl().startsWith("http://")) {
                        // The payload map is serialized to a JSON string for both clients.
                        responseData = HttpRequestUtil.sendPostRequest(action.getUrl(), JsonUtil.mapToJsonString(payload), headers);
                    } else {
                        responseData = TLSHttpsRequestor.executePostWorkflow(action.getUrl(), JsonUtil.mapToJsonString(payload), headers.keySet().toArray(), headers.values().toArray());
                    }
                    break;
                case "DELETE":
                    break;
                default:
                    logger.info("Invalid HTTP method. HTTP method :", action.getMethod());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error while executing Http request. Error :", e.getMessage());
            // the action fails with the request's own error
            throw new IllegalStateException("Error while executing Http request. Error: " + e.getMessage(), e);
        }
        if (responseData == null) {
            throw new IllegalArgumentException("Invalid HTTP method: " + action.getMethod());
        }
        return validateResponseData(workflow, state, action, responseData);
    }

    /**
     * Statuses 200 to 299 count as success. For example, a 404 with body "not found" records
     * "...failed with status code 404. not found" through handleError with false, yet the body is
     * still returned, so the caller receives it either way.
     */
    public static String validateResponseData(Workflow workflow, State state, Action action, HttpResponseData responseData) {
        String response = null;
        if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
            logger.info("Request successful with status code ", responseData.getStatusCode());
        } else {
            logger.info("Request failed with status code ", responseData.getStatusCode());
            String errorMessage = String.format("Error: Execution of action '%s' for state '%s' failed with status code %d. %s",
                    action.getId(), state.getId(),
                    responseData.getStatusCode(), getNonHtmlResponseBody(responseData.getResponseBody()));
            action.handleError(workflow, state, errorMessage, false);
        }
        response = responseData.getResponseBody();
        return response;
    }

    /**
     * Any body containing "<html" or "</html>" is replaced by an empty string, which keeps HTML
     * error pages out of the error message; null and empty bodies pass through unchanged.
     */
    public static String getNonHtmlResponseBody(String responseBody){
        if(Util.isNotNullOrEmpty(responseBody) && (responseBody.contains("<html") || responseBody.contains("</html>"))) {
            responseBody = "";
        }
        return responseBody;
    }

}
