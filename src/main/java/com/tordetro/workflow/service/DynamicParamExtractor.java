package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.workflow.model.Workflow;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Resolves the workflow's expressions: $$.context.<path> (the context), $$.<actionId>[.<path>] (an action's output),
 * $$.execution_id (the context execution id) and $$$.<path> (the whole workflow). Paths take a.b, list[2] and
 * list[key=value]. Text that is no expression is returned unchanged.
 */
public class DynamicParamExtractor {

	private static final CustomLogger logger = CustomLogger.getLogger(DynamicParamExtractor.class);

	// The value as text (JSON for objects and arrays), or null when the expression finds nothing
	public static String fetchDynamicParam(Workflow workflow, String expression) {
		Object value = resolve(workflow, expression);
		return value == null ? null : JsonUtil.getJsonString(value);
	}

	// Resolves every text value of the map, its nested maps and lists; an empty map for null
	public static Map<String, Object> resolveMap(Map<String, Object> map, Workflow workflow) {
		Map<String, Object> resolved = new LinkedHashMap<>();
		if (map != null) {
			map.forEach((key, value) -> resolved.put(key, resolveValue(value, workflow)));
		}
		return resolved;
	}

	// The JSON of {key: value of its expression} for the output mapping of the action's current response
	public static String generateResponseByOutputMapping(Map<String, Object> outputMapping, Workflow workflow, int depth,
			Integer iteration) throws ParseException {
		logger.debug("Applying output mapping, iteration ", iteration);
		return new JSONObject(resolveMap(outputMapping, workflow)).toJSONString();
	}

	@SuppressWarnings("unchecked")
	private static Object resolveValue(Object value, Workflow workflow) {
		if (value instanceof Map) {
			return resolveMap((Map<String, Object>) value, workflow);
		} else if (value instanceof List) {
			List<Object> resolved = new ArrayList<>();
			((List<Object>) value).forEach(item -> resolved.add(resolveValue(item, workflow)));
			return resolved;
		} else if (value instanceof String) {
			return resolve(workflow, (String) value);
		}
		return value;
	}

	// The value of the expression: text, a number or boolean as text, or a json-simple object or array
	@SuppressWarnings("unchecked")
	private static Object resolve(Workflow workflow, String expression) {
		if (expression == null || !expression.startsWith("$$")) {
			return expression;
		}
		try {
			JSONObject root;
			String path;
			if (expression.startsWith("$$$.")) {
				root = JsonObjectMapperUtil.getJsonObjectFromObject(workflow);
				path = expression.substring(4);
			} else if (expression.startsWith("$$.")) {
				root = new JSONObject(workflow.getWorkflowDataStore().getOutputs());
				root.put("context", workflow.getWorkflowDataStore().getContext());
				path = expression.substring(3);
				if ("execution_id".equals(path)) {
					return workflow.getWorkflowDataStore().generateContextExecutionId();
				}
			} else {
				return expression;
			}
			Object found = JsonExtractor.findAttr(root, path);
			if (!(found instanceof JsonElement)) {
				return null;
			}
			JsonElement element = (JsonElement) found;
			return element.isJsonPrimitive() ? element.getAsString() : JsonUtil.parseToJson(element.toString());
		} catch (Exception e) {
			logger.error("Unable to resolve ", expression, ": ", e.getMessage());
			return null;
		}
	}
}
