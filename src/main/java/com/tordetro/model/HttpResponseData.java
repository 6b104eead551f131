package com.tordetro.model;

public class HttpResponseData {

	private int statusCode;

	private String responseBody;

	public HttpResponseData(int statusCode, String responseBody) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
