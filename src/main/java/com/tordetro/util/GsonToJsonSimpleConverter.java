package com.tordetro.util;

import com.google.gson.JsonArray;

import org.json.simple.JSONArray;

public class GsonToJsonSimpleConverter {

	public static JSONArray convertGsonArrayToSimpleArray(JsonArray array) throws Exception {
		return JsonUtil.parseToJsonArray(array.toString());
	}
}
