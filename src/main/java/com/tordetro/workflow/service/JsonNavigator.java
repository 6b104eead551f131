/*
 * Resolves a dot-separated path against a Gson JSON tree and returns the element reached, or null.
 * findAttribute feeds each path segment to navigate in turn. A segment is a plain object key,
 * key[index] for an array position, or key[field=value] to pick the first matching object in an
 * array.
 */
package com.tordetro.workflow.service;

import com.google.gson.JsonElement;

import java.util.Iterator;

class JsonNavigator {

	private final JsonElement jsonObject;

	public JsonNavigator(JsonElement jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * Returns null as soon as a step finds nothing or a JSON null, so later segments never run
	 * against a missing element.
	 */
	public Object findAttribute(String attrPath) {

		String[] keys = attrPath.split("\\.");

		JsonElement currentObj = this.jsonObject;

		for(String key : keys) {

			currentObj = navigate(currentObj, key);

			if(currentObj == null || currentObj.isJsonNull()) return null;	
		}

		return currentObj;
	}

	private JsonElement navigate(JsonElement currentObj, String key) {

		if (key.contains("[") && key.contains("]")) {
			// Handle filtered (key=value) or indexed array access

			String[] splitKey = key.split("\\[");

			String listKey = splitKey[0];

			// For items[name="abc"] this yields listKey items and expr name="abc"; quotes are
			// stripped from the value below, so the filter compares against abc.
			String expr = splitKey[1].replaceAll("\\]", "");

			if(expr.contains("=")) {

				String[] exprSplit = expr.split("=");

				String filterKey = exprSplit[0];
				String filterValue = exprSplit[1].replaceAll("\"", "");

				currentObj = currentObj.getAsJsonObject().get(listKey);

				if (currentObj != null && currentObj.isJsonArray()) {

					for(JsonElement item : currentObj.getAsJsonArray()) {
						if(item.isJsonObject()) {

							if(item.getAsJsonObject().has(filterKey)) {

								// Compares the field's string form and returns only the first
								// match, so a numeric field 5 matches filter value 5.
								if(item.getAsJsonObject().get(filterKey).getAsString().equals(filterValue)) {

									return item;
								}
							}
						}
					}
				}

				return null;

			}else {

				int index;

				try {
					index = Integer.parseInt(expr);

					currentObj = currentObj.getAsJsonObject().get(listKey);

					// A negative or out-of-range index, or a listKey that is missing or not an
					// array, yields null instead of an exception.
					if (currentObj != null && currentObj.isJsonArray() && index >= 0 && currentObj.getAsJsonArray().size() > index) {
						return currentObj.getAsJsonArray().get(index);
					} 

					return null;

				}catch (NumberFormatException e) {
					return null;
				}
			}

		}else {
			// Regular key access
			currentObj = currentObj.getAsJsonObject().get(key);
		}

		return currentObj;
	}
}
