package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.Util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The id of the container task a cloud SAWS runs in, from the task metadata endpoint that the environment
 * names (ECS_CONTAINER_METADATA_URI_V4); "" when there is none.
 */
public class TaskMetadataService {

	private static final CustomLogger logger = CustomLogger.getLogger(TaskMetadataService.class);

	public String taskId = "";

	public TaskMetadataService() {
		String metadataUri = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
		if (Util.isNullOrEmpty(metadataUri)) {
			return;
		}
		try {
			HttpResponse<String> response = HttpClient.newHttpClient()
					.send(HttpRequest.newBuilder(URI.create(metadataUri + "/task")).build(), HttpResponse.BodyHandlers.ofString());
			String taskArn = String.valueOf(((JSONObject) new JSONParser().parse(response.body())).get("TaskARN"));
			taskId = taskArn.substring(taskArn.lastIndexOf('/') + 1);
		} catch (Exception e) {
			logger.error("Unable to read the task metadata: ", e.getMessage());
		}
	}
}
