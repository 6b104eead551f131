package com.tordetro.workflow.model;

import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.workflow.model.Ref.RefCustomFunctionType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Python function of the workflow: its code inline (type CODE) or at a URL (type URL).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFunction {

	@JsonProperty("function")
	private String function;

	@JsonProperty("type")
	private String type;

	@JsonProperty("code")
	private String code;

	@JsonProperty("url")
	private String url;

	public String getFunction() {
		return function;
	}

	public String downloadCode() {
		return RefCustomFunctionType.isUrl(type) ? TLSHttpsRequestor.downloadWithPresignedUrl(url, true) : code;
	}
}
