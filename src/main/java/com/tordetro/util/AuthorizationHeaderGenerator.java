package com.tordetro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AuthorizationHeaderGenerator {

	public static String generateBasicAuthorizationHeader(String userName, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
