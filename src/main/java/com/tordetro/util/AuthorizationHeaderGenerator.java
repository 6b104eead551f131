package com.tordetro.util;

import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AuthorizationHeaderGenerator {

	public static String generateBasicAuthorizationHeader(String userName, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	// The Authorization header's value names the token, e.g. $$$.source_configs[0].secretKey
	public static String generateBearerAuthorizationHeader(Workflow workflow, String authorization) {
		String token = DynamicParamExtractor.fetchDynamicParam(workflow, authorization.replaceFirst("^Bearer\\s+", ""));
		return "Bearer " + token;
	}
}
