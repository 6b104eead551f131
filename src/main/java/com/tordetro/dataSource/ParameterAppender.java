package com.tordetro.dataSource;

import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ParameterAppender {

	// Method to process both JSON string and Properties object
	public String processOptionalParams(String connectionString, Object paramObj) {
		// Handle null input
		if (paramObj == null) {
			return connectionString;
		}

		StringBuilder result = new StringBuilder(connectionString);

		boolean isFirst = !connectionString.contains("?");

		try {
			if (paramObj instanceof String) {
				JSONParser parser = new JSONParser();
				JSONArray optionalParams = (JSONArray) parser.parse((String) paramObj);

				// Process parameters from the JSON array
				for (Object param : optionalParams) {
					JSONObject paramJson = (JSONObject) param;
					String key = paramJson.get("key") != null ? String.valueOf(paramJson.get("key")) : null;
					String value = paramJson.get("value") != null ? String.valueOf(paramJson.get("value")) : null;

					// Append the parameter if both key and value are not empty
					if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
						result.append(isFirst ? "?" : "&");
						result.append(key).append("=").append(value);
						isFirst = false;
					}
				}
			} else if (paramObj instanceof Properties) {
				Properties props = (Properties) paramObj;

				for (String key : props.stringPropertyNames()) {
					String value = props.getProperty(key);

					// Append the parameter if both key and value are not empty
					if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
						result.append(isFirst ? "?" : "&");
						result.append(key).append("=").append(value);
						isFirst = false;
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	public static void main(String[] args) {
		// Create an instance of the ParameterAppender class
		ParameterAppender appender = new ParameterAppender();
		String connectionString = "https://api.example.com/data";

		// JSON string input
		String jsonInput = "[{\"key\":\"server\", \"value\":\"192.168.1.1\"}, {\"key\":\"port\", \"value\":\"8080\"}]";

		// Properties object input
		Properties props = new Properties();
		props.setProperty("server", "192.168.1.1");
		props.setProperty("port", "8080");

		// Processing the JSON string and Properties object
		String resultFromJson = appender.processOptionalParams(connectionString, jsonInput);
		String resultFromProperties = appender.processOptionalParams(connectionString, props);
		System.out.println("Result from JSON: " + resultFromJson);
		System.out.println("Result from Properties: " + resultFromProperties);
	}
}
