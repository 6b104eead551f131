/*
 * Runs a configured REST call as a workflow action, optionally repeating it as an iterated or
 * paged loop. execute chooses or regenerates the auth headers and resolves the URL against the
 * source domain. Each iteration then rebuilds the query string with applyQueryParams, builds the
 * body with generatePayload and sends it through WorkflowRequestHandler. With iterator parameters
 * set, getLoopCondition decides whether another request follows, and saveOrConsolidateResponse
 * folds each response into consolidatedResponse. The url, payload and queryParameters fields are
 * overwritten during a run, so later iterations read what earlier ones left there.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.AuthorizationHeaderGenerator;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.AuthInfo;
import com.tordetro.workflow.model.Ref.RefAuthType;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.URLGenerator;
import com.tordetro.workflow.service.WorkflowRequestHandler;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class RestAction extends Action
{
	private static final CustomLogger logger = CustomLogger.getLogger(RestAction.class);

	@JsonProperty("url")
	private String url;

	@JsonProperty("method")
	private String method;

	@JsonProperty("payload")
	private Map<String, Object> payload;

	@JsonProperty("payload_mapping")
	private String payloadMapping;

	@JsonProperty("query_parameters")
	private Map<String, String> queryParameters;

	/**
	 * Accumulates responses across iterations; appending assumes it already holds a builder, and
	 * only appendOutput swaps in a new one.
	 */
	private StringBuilder consolidatedResponse;

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getMethod()
	{
		return this.method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPayloadMapping()
	{
		return this.payloadMapping;
	}

	public void setPayloadMapping(String payloadMapping)
	{
		this.payloadMapping = payloadMapping;
	}

	public Map<String, Object> getPayload()
	{
		return this.payload;
	}

	public void setPayload(Map<String, Object> payload)
	{
		this.payload = payload;
	}

	public Map<String, String> getQueryParameters()
	{
		return this.queryParameters;
	}

	public void setQueryParameters(Map<String, String> queryParameters)
	{
		this.queryParameters = queryParameters;
	}

	public StringBuilder getConsolidatedResponse()
	{
		return this.consolidatedResponse;
	}

	public void setConsolidatedResponse(StringBuilder consolidatedResponse)
	{
		this.consolidatedResponse = consolidatedResponse;
	}

	/**
	 * Rebuilds the URL's query string from queryParameters, resolving each value through
	 * DynamicParamExtractor and storing the result with setUrl. An empty resolved page_token is
	 * skipped silently; any other empty value, fnId included, throws, and execute catches that and
	 * reports it through handleError.
	 */
	public void applyQueryParams(Workflow workflow, State state, Integer iteration) throws Exception
	{

		String urlWithQueryParams = getUrl();

		if (getQueryParameters() != null)
		{
			// Drops the existing query string so parameters appended on a previous iteration,
			// which setUrl saved into url, do not pile up.
			if (urlWithQueryParams.contains("?"))
			{
				urlWithQueryParams = urlWithQueryParams.split("\\?")[0];
			}

			for (String paramKey : getQueryParameters().keySet())
			{
				String paramVal = getQueryParameters().get(paramKey);

				// Replace the [0] index with the index of the current iteration
				if (paramVal.contains("[0]"))
				{
					String[] splittedValues = paramVal.split("\\[");

					// Example: $.items[0].id on iteration 3 splits into $.items and 0].id, giving
					// $.items[2].id; substring(1) drops the 0 after the first bracket.
					paramVal = splittedValues[0] + "[" + (iteration - 1) + splittedValues[1].substring(1);
				}
				String attr = DynamicParamExtractor.fetchDynamicParam(workflow, paramVal);

				if (Util.isNotNullOrEmpty(attr))
				{
					paramVal = attr.trim();
					urlWithQueryParams = URLGenerator.concatQueryParam(paramKey, paramVal, urlWithQueryParams);
				}
				else
				{
					logger.info("Parameter " + paramKey + " is null or empty.");
					if (paramKey.equalsIgnoreCase("fnId"))
					{
						throw new Exception("Error: Action " + state.getId() + "." + id + " failed. No device id or fiber id found. Skipping this.");
					}
					if (!paramKey.equalsIgnoreCase("page_token"))
					{
						throw new Exception("Error: Action " + state.getId() + "." + id + " failed. Invalid value provided for query parameter " + paramKey + ". Skipping this.");
					}

				}

			}
			setUrl(urlWithQueryParams);
		}
		else
		{
			logger.info("No query parameters are provided for action " + id);
		}

	}

	@Override
	public String execute(Workflow workflow, State state, SourceConfig sourceConfig, JSONObject webhookPayload) throws Exception
	{
		logger.info("Executing Rest Api call action. Action id:", getId());

		String response = "";
		try
		{
			AuthInfo authInfo = sourceConfig.getAuthInfo();

			Map<String, Object> headers = authInfo.getHeaders();

			// Headers are regenerated for any non-bearer auth type, and for bearer auth whose
			// Authorization header lacks the word Bearer; a bearer config with a ready Bearer
			// header, or with no Authorization key, is used as is.
			if (!RefAuthType.isBearer(authInfo.getAuthType()) || (headers.containsKey("Authorization") && !String.valueOf(headers.get("Authorization")).contains("Bearer")))
			{
				headers = generateRestApiHeaders(authInfo, workflow);
			}

			String resolvedUrl = URLGenerator.generateAndResolveUrl(workflow, sourceConfig.getDomain(), getUrl());
			this.setUrl(resolvedUrl);

			// Without iterator parameters loopCondition stays false, so the do-while sends exactly
			// one request.
			boolean loopCondition = false;
			int iteration = 1;
			do
			{
				applyQueryParams(workflow, state, iteration);

				logger.info("Resolved URL : ", getUrl());

				// Records this state and action in the data store context before the payload's
				// dynamic parameters are resolved.
				workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
				Map<String, Object> payload = generatePayload(workflow, state);

				logger.info("Payload generated successfully for action:", getId(), "and for iteration:", iteration);

				response = WorkflowRequestHandler.executeHttpRequest(workflow, state, this, headers, payload);

				if (this.iteratorParameters != null || this.outputMapping != null)
				{
					if (this.iteratorParameters != null)
						response = filterReponseData(response);

					updateActionMetadata(workflow.getWorkflowDataStore(), this.outputFilePath, JsonUtil.parseToJson(response), "PENDING", "SUCCESS");

					if (this.iteratorParameters != null)
					{
						loopCondition = getLoopCondition(workflow, iteration);
					}
					if (this.outputMapping != null)
						response = applyOutputMappings(workflow, iteration);

					if (this.iteratorParameters != null)
					{
						response = saveOrConsolidateResponse(response, workflow, state, iteration);
					}
				}

				iteration++;
			}
			while (loopCondition);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("Error while executing Rest Api action. Error :", e.getMessage());

			handleError(workflow, state, e.getMessage(), false);

		}
		// On failure the error goes to handleError and the last value held by response is
		// returned, an empty string if the first iteration failed.
		return response;
	}

	/**
	 * Does nothing unless iterator parameters contain consolidate. With consolidate false and
	 * saving enabled, each iteration is also written to its own iteration_N file; either way the
	 * response is folded into consolidatedResponse, whose full text is returned to execute.
	 */
	private String saveOrConsolidateResponse(String response, Workflow workflow, State state, Integer iteration) throws ParseException
	{

		if (iteratorParameters.containsKey("consolidate"))
		{
			boolean consolidate = Boolean.valueOf(String.valueOf(iteratorParameters.get("consolidate")));
			Object outputData = JsonUtil.parseToJsonOrReturn(response);

			if (!consolidate && getSaveToFile())
			{
				String resultsFilePath = workflow.generateBaseFilePath() + "iteration" + "_" + iteration + "_" + generateActionResultsFilePath(state);
				
				if (getUploadRawResponseToCloud())
				{
					uploadRawResults(workflow, state, response, resultsFilePath);
				}

				saveResultsToFile(workflow, state, outputData, resultsFilePath);
			}
			if (iteration != 1)
			{
				appendOutput(response, outputData);
			}
			else
			{
				consolidatedResponse.append(response);
			}

		}
		return consolidatedResponse.toString();
	}

	/**
	 * JSON arrays are merged: existing [1,2] plus new [3] becomes a fresh builder holding [1,2,3].
	 * Anything else is joined with a comma, so {a} then {b} yields {a},{b} with no enclosing
	 * brackets.
	 */
	private void appendOutput(String response, Object outputData) throws ParseException
	{
		if (outputData instanceof JSONArray)
		{
			JSONArray existingOutput = (JSONArray) JsonUtil.parseToJsonOrReturn(consolidatedResponse.toString());
			JSONArray parsedJsonOutput = (JSONArray) outputData;
			existingOutput.addAll(parsedJsonOutput);

			response = existingOutput.toJSONString();
			consolidatedResponse = new StringBuilder(response);
		}
		else
		{
			consolidatedResponse.append(",").append(response);
		}
	}

	/**
	 * With end_iter of the form path == value, looping continues while the resolved path differs
	 * from value ignoring case, and stops when it resolves to null. With end_iter containing
	 * length, it continues while iteration is below the iterator array's size, so a three-element
	 * array gives three requests. Without end_iter it returns false.
	 */
	private Boolean getLoopCondition(Workflow workflow, Integer iteration) throws Exception
	{
		boolean loopCondition = false;
		if (iteratorParameters.containsKey("end_iter"))
		{
			String dynamicEndIter = String.valueOf(iteratorParameters.get("end_iter"));

			if (dynamicEndIter.contains("=="))
			{
				String[] listString = dynamicEndIter.split("\\=\\=");

				String value = DynamicParamExtractor.fetchDynamicParam(workflow, listString[0].trim());
				if (value != null)
				{
					loopCondition = !listString[1].trim().equalsIgnoreCase(value);
				}

			}
			else if (dynamicEndIter.contains("length"))
			{
				String iteratorArray = DynamicParamExtractor.fetchDynamicParam(workflow, String.valueOf(iteratorParameters.get("iterator")));
				if (iteratorArray != null)
				{
					JSONArray iteratorJsonArray = JsonUtil.parseToJsonArray(iteratorArray);
					loopCondition = iteration < iteratorJsonArray.size();
				}
			}
			if (loopCondition)
			{
				// A limit of 5 lets iterations 1 to 4 continue, so at most five requests run.
				// Non-Integer values here or in batch_size throw ClassCastException, which execute
				// catches.
				loopCondition = !iteratorParameters.containsKey("iter_limit") || ((Integer) iteratorParameters.get("iter_limit") > iteration);
			}
			// Advance the offset query parameter by one batch for the next request
			if (loopCondition && (queryParameters != null && queryParameters.containsKey("offset") && iteratorParameters.containsKey("batch_size")))
			{
				int batchSize = (Integer) iteratorParameters.get("batch_size");
				int offset = Integer.valueOf(queryParameters.get("offset"));
				// Example: offset 0 with batch_size 100 becomes 100; because queryParameters
				// itself changes, the next applyQueryParams sends the new offset.
				queryParameters.put("offset", String.valueOf(offset + batchSize));
			}
		}
		return loopCondition;
	}

	/**
	 * When payloadMapping is set, the payload field is replaced on every call by the JSON object
	 * it resolves to. The payload is then resolved through DynamicParamExtractor.resolveMap, and a
	 * null result throws.
	 */
	public Map<String, Object> generatePayload(Workflow workflow, State state) throws Exception
	{
		if (Util.isNotNullOrEmpty(this.getPayloadMapping()))
		{
			Object payloadFromMapping = JsonUtil.parseToJson(DynamicParamExtractor.fetchDynamicParam(workflow, this.getPayloadMapping()));
			this.setPayload((JSONObject) payloadFromMapping);
		}

		Map<String, Object> payload = DynamicParamExtractor.resolveMap(getPayload(), workflow);

		if (payload == null)
			throw new Exception("Error: Action " + state.getId() + "." + this.getId() + " failed. Invalid payload. Skipping this.");

		return payload;
	}

	/**
	 * Rewrites the Authorization entry in the map from authInfo.getHeaders: a Basic header from
	 * user name and password when base64 encoding is set, or a bearer header derived from the
	 * current value. Map.replace changes only an existing key, so nothing is added when
	 * Authorization is absent; errors are logged and the map is returned as it stands.
	 */
	public Map<String, Object> generateRestApiHeaders(AuthInfo authInfo, Workflow workflow)
	{
		Map<String, Object> headers = authInfo.getHeaders();
		String authorizationHeader = "";
		try
		{
			if (RefAuthType.isBasic(authInfo.getAuthType()) && authInfo.isBase64Encoding())
			{
				authorizationHeader = AuthorizationHeaderGenerator.generateBasicAuthorizationHeader(authInfo.getUserName(), authInfo.getPassword());
				headers.replace("Authorization", authorizationHeader);
			}
			else if (RefAuthType.isBearer(authInfo.getAuthType()))
			{
				authorizationHeader = AuthorizationHeaderGenerator.generateBearerAuthorizationHeader(workflow, String.valueOf(headers.get("Authorization")));
				headers.replace("Authorization", authorizationHeader);

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("Error while processing REST API headers. Error :", e.getMessage());
		}

		return headers;
	}
}
