package com.tordetro.util;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Plain http requests of the workflow actions and the local Python service.
 */
public class HttpRequestUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(HttpRequestUtil.class);

	private static final HttpClient client = HttpClient.newHttpClient();

	public static HttpResponseData sendGetRequest(String url, Map<String, Object> headers) {
		return send(withHeaders(HttpRequest.newBuilder(URI.create(url)).GET(), headers));
	}

	public static HttpResponseData sendPostRequest(String url, String jsonBody, Map<String, Object> headers) {
		return send(withHeaders(HttpRequest.newBuilder(URI.create(url)), headers).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(jsonBody)));
	}

	// Returns the response body, or null unless the status is 2xx (as TLSHttpsRequestor.postJsonData)
	public static String sendPostRequest(String url, String jsonBody) {
		HttpResponseData response = sendPostRequest(url, jsonBody, null);
		return response.getStatusCode() / 100 == 2 ? response.getResponseBody() : null;
	}

	private static HttpRequest.Builder withHeaders(HttpRequest.Builder request, Map<String, Object> headers) {
		if (headers != null) {
			headers.forEach((name, value) -> request.header(name, String.valueOf(value)));
		}
		return request;
	}

	// Never null: a failed request gives status 500 with the error message
	private static HttpResponseData send(HttpRequest.Builder request) {
		try {
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			return new HttpResponseData(response.statusCode(), response.body());
		} catch (Exception e) {
			logger.error("Request failed: ", e.getMessage());
			return new HttpResponseData(500, e.getMessage());
		}
	}
}
