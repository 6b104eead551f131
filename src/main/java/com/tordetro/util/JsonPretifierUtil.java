package com.tordetro.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public class JsonPretifierUtil {

	// Returns the text unchanged when it is not JSON
	public static String toPrettyFormat(String json) {
		try {
			return new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json));
		} catch (Exception e) {
			return json;
		}
	}
}
