/*
 * Runs a named custom Python function as a workflow action. It looks the function up in the
 * workflow, then builds a payload from its resolved parameters, the function's downloaded code and
 * the call expression. The payload is serialized to JSON and POSTed either to a configured HTTPS
 * URL or to a local HTTP service. The service's response text becomes the action's result, and it
 * is null when the request step fails.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.FileUtil;
import com.tordetro.util.HttpRequestUtil;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.CustomFunction;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class CustomFunctionAction extends Action{

	private static final CustomLogger logger = CustomLogger.getLogger(CustomFunctionAction.class);
	
	/**
	 * Name looked up with workflow.findCustomFunction; execute throws when it is null or empty.
	 */
	@JsonProperty("function")
	protected String function; 
	
	/**
	 * Passed unchanged to the service as "function_call".
	 */
	@JsonProperty("function_call")
	protected String functionCall; 
	
	/**
	 * Values are resolved against the workflow by DynamicParamExtractor before sending, not sent
	 * raw.
	 */
	@JsonProperty("function_params")
	protected Map<String, Object> functionParams; 
	
	/**
	 * Has no JSON binding, so it is set only through its setter; it is read only in the
	 * "is.cloud.saws" branch.
	 */
	private String pythonCodeExecutionApiUrl;
	
	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getFunctionCall() {
		return functionCall;
	}

	public void setFunctionCall(String functionCall) {
		this.functionCall = functionCall;
	}

	public Map<String, Object> getFunctionParams() {
		return functionParams;
	}

	public void setFunctionParams(Map<String, Object> functionParams) {
		this.functionParams = functionParams;
	}
	
	public String getPythonCodeExecutionApiUrl() {
		return pythonCodeExecutionApiUrl;
	}

	public void setPythonCodeExecutionApiUrl(String pythonCodeExecutionApiUrl) {
		this.pythonCodeExecutionApiUrl = pythonCodeExecutionApiUrl;
	}

	/**
	 * Executes custom python function
	 */
	@Override
	public String execute(Workflow workflow, State state, SourceConfig sourceConfig, JSONObject webhookPayload) throws Exception {
		String response = null;
		try {
			if(Util.isNotNullOrEmpty(getFunction())) {
				CustomFunction customFunction = workflow.findCustomFunction(getFunction());
				// May be null, because executePythonScript catches its own exceptions instead of
				// throwing.
				response = executePythonScript(workflow, customFunction);
				
			}else {
				// For state "s1" and action id "a2" the message reads "For s1.a2, function is
				// empty or null."
				throw new Exception("For "+state.getId()+"."+id+", function is empty or null.");
			}
		}catch(Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		}
		return response;
	}

	/**
	 * Sends request to python api to execute the custom python function and returns the response. 
	 * @param workflow
	 * @param customFunction
	 * @return the response of the python service, or null on error
	 */
	public String executePythonScript(Workflow workflow, CustomFunction customFunction) {
		String response = null;
		try {
			Map<String, Object> payload = generatePayloadForPythonService(workflow, customFunction);
			
			String stringifiedPayload = JsonObjectMapperUtil.getJsonStringFromObject(payload);
			// The property defaults to "false", so the local service is used unless it is set to
			// true.
			boolean isCloudSaws = Boolean.parseBoolean(FileUtil.getPropertyWithDefault("is.cloud.saws", "false"));
			if (isCloudSaws) {
				response = TLSHttpsRequestor.postJsonData(getPythonCodeExecutionApiUrl(),stringifiedPayload, FileUtil.getAPIkey());
			}else {
				String host = "127.0.0.1";
				String pythonServicePort = FileUtil.getPropertyWithDefault("python.service.port", "8185");
				String url = String.format("http://%s:%s/code-execution/python", host, pythonServicePort);
				
				response = HttpRequestUtil.sendPostRequest(url, stringifiedPayload);
			}
			
		} catch (Exception e) {
			// Any failure while building the payload or sending it ends here, and the method
			// returns null.
			logger.error("Error while executing python script. Error:", e.getMessage());
			e.printStackTrace();
		}
		return response;
	}
	
	public Map<String, Object> generatePayloadForPythonService(Workflow workflow, CustomFunction customFunction) {
		// Keys "function_params", "function", "code" and "function_call" form the request body.
		Map<String, Object> payload = new HashMap<>();
		payload.put("function_params", resolveFunctionParams(workflow));
		payload.put("function", customFunction.getFunction());
		// The code is fetched again on every execution; nothing is cached here.
		payload.put("code", customFunction.downloadCode());
		payload.put("function_call", getFunctionCall());
		
		return payload;
	}
	
	public Map<String, Object> resolveFunctionParams(Workflow workflow){
		return DynamicParamExtractor.resolveMap(functionParams, workflow);
	}
	

	public static void main(String[] args) {
		
	}
}
