package com.tordetro.util;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Flattens each element of an array into key/value pairs whose keys are the dotted paths of the nested values
 * ({"a":{"b":1},"c":[2]} gives {"a.b":1,"c[0]":2}).
 */
public class JsonFlattener {

	@SuppressWarnings("unchecked")
	public static Object convertJsonArrayToKeyValPairs(JSONArray array) {
		JSONArray flattened = new JSONArray();
		for (Object element : array) {
			JSONObject pairs = new JSONObject();
			flatten("", element, pairs);
			flattened.add(pairs.size() == 1 && pairs.containsKey("") ? pairs.get("") : pairs);
		}
		return flattened;
	}

	@SuppressWarnings("unchecked")
	private static void flatten(String path, Object value, JSONObject pairs) {
		if (value instanceof Map) {
			((Map<Object, Object>) value).forEach((key, nested) -> flatten(path.isEmpty() ? String.valueOf(key) : path + "." + key, nested, pairs));
		} else if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			for (int i = 0; i < list.size(); i++) {
				flatten(path + "[" + i + "]", list.get(i), pairs);
			}
		} else {
			pairs.put(path, value);
		}
	}
}
