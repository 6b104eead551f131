package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * An S3 pre-signed POST: the url and the form fields (key with ${filename}, policy, signature ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class S3PreSignedURLInfo {

	@JsonProperty("url")
	private String url;

	@JsonProperty("fields")
	private Map<String, Object> fields;
}
