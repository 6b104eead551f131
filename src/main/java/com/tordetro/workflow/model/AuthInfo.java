package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthInfo {

	@JsonProperty("auth_type")
	private String authType;

	@JsonProperty("headers")
	private Map<String, Object> headers;

	@JsonProperty("base64_encoding")
	private boolean base64Encoding;

	@JsonProperty("username")
	private String userName;

	@JsonProperty("password")
	private String password;

	public String getAuthType() {
		return authType;
	}

	public Map<String, Object> getHeaders() {
		if (headers == null) {
			headers = new HashMap<>();
		}
		return headers;
	}

	public boolean isBase64Encoding() {
		return base64Encoding;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
