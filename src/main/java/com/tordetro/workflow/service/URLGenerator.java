/*
 * Builds request URLs. The class joins a domain and path, replaces {$$.…} placeholders with values
 * fetched from the workflow through DynamicParamExtractor, appends URL-encoded query parameters,
 * and fills <key> path placeholders. The methods are independent static helpers.
 * generateAndResolveUrl chains the first two, building the full URL before resolving placeholders
 * in it.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.StateMachine;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLGenerator{

	private static final CustomLogger logger = CustomLogger.getLogger(URLGenerator.class);
	
	public static String generateAndResolveUrl(Workflow workflow, String domain, String path) {
        String completeUrl = generateCompleteUrl(domain, path);
        return resolveDynamicPathParameters(workflow, completeUrl);
    }

	public static String resolveDynamicPathParameters(Workflow workflow, String path)
			throws IllegalArgumentException {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		if (workflow == null) {
			throw new IllegalArgumentException("Workflow cannot be null when resolving dynamic parameters.");
		}

		// Matches a brace, two or more $, a dot, then any text up to the next closing brace.
		// "{$$.context.version}" matches and "{$.x}" does not. The braces are stripped before
		// lookup, leaving "$$.context.version".
		String regex = "\\{\\$\\$+\\.[^\\}]+\\}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(path);

		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String matched = matcher.group();

			try {
				String replacement = DynamicParamExtractor.fetchDynamicParam(workflow,
						matched.substring(1, matched.length() - 1));
				if (replacement != null) {
					// quoteReplacement keeps $ and \ in the value literal instead of letting them
					// be read as group references.
					matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
				} else {
					throw new IllegalArgumentException("Dynamic parameter value not found for: " + matched);
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Error fetching dynamic parameter: " + matched, e);
			}
		}
		// Copies the text after the last match; a path with no placeholders comes back unchanged.
		matcher.appendTail(sb);
		return sb.toString();
	}

	public static String generateCompleteUrl(String domain, String path) {
		if (domain == null) {
			throw new IllegalArgumentException("Domain cannot be null");
		}

		if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
			domain = "https://" + domain;
		}

		if (domain.endsWith("/")) {
			domain = domain.substring(0, domain.length() - 1);
		}

		if (path == null || path.isEmpty()) {
			return domain;
		}

		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		return domain + path;
	}

	public static String concatQueryParam(String paramKey, String paramVal, String url) throws Exception {

		String urlWithQueryParam = url.trim();
		boolean hasQueryParams = urlWithQueryParam.contains("?");

		if (!hasQueryParams) {
			urlWithQueryParam += "?";
		} else {
			char lastChar = urlWithQueryParam.charAt(urlWithQueryParam.length() - 1);
			if (!(lastChar == '&' || lastChar == '?')) {
				urlWithQueryParam += "&";
			}
		}

		if (Util.isNotNullOrEmpty(paramKey) && Util.isNotNullOrEmpty(paramVal)) {
			String encodedParamKey = URLEncoder.encode(paramKey.trim(), "UTF-8");
			String encodedParamVal = URLEncoder.encode(paramVal.trim(), "UTF-8");
			urlWithQueryParam = urlWithQueryParam + encodedParamKey + "=" + encodedParamVal;
		} else {
			logger.info("Key or value is null or empty in query param. ", paramKey, ":", paramVal);
		}
		return urlWithQueryParam;
	}
	
	/**
	 * Replaces every <key> in the text with the encoded value; key id and value "a b" turn
	 * "/u/<id>" into "/u/a%20b". An empty value is allowed and removes the placeholder. An empty
	 * key, a null value or an encoding error is logged, and the text is returned unchanged rather
	 * than an exception thrown.
	 */
	public static String replaceParam(String paramKey, String paramVal, String text) {

		String textWithPathParam = text;
		try {
			if (Util.isNotNullOrEmpty(paramKey) && paramVal != null) {

				String subStrToReplace = String.format("<%s>", paramKey);

				if (textWithPathParam.contains(subStrToReplace)) {
					// in a path a space is %20, not the + of a form
					String encodedVal = URLEncoder.encode(paramVal.trim(), "UTF-8").replace("+", "%20");
					textWithPathParam = textWithPathParam.replace(subStrToReplace, encodedVal);
				}
			} else {
				throw new Exception("Parameter key or value is null or empty. Param Key: " + paramKey + "Param Value:"
						+ paramVal);
			}
		} catch (Exception e) {
			logger.error("Error while replacing param. Error: ", e.getMessage());
			e.printStackTrace();
		}
		return textWithPathParam;
	}

	/**
	 * Manual check of resolveDynamicPathParameters with a workflow whose context holds version
	 * "1.0". The last two cases expect IllegalArgumentException, for a null workflow and for a
	 * null path.
	 */
	public static void main(String[] args) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowDataStore(new WorkflowDataStore());
        workflow.getWorkflowDataStore().appendContext("version", "1.0");
       
        workflow.setStateMachine(new StateMachine());
        workflow.getStateMachine().setDefaultTimeout(120l);

        try {
            // Test case 1: Valid input with dynamic parameter
            String url1 = "/v1/{$$.context.version}/trigger-Tordetro-bot/";
            System.out.println("Test Case 1: " + resolveDynamicPathParameters(workflow, url1));

            // Test case 2: Valid input with dynamic parameter at the start
            String url2 = "/{$$.context.version}/trigger-Tordetro-bot/";
            System.out.println("Test Case 2: " + resolveDynamicPathParameters(workflow, url2));

            // Test case 3: Valid input without dynamic parameter
            String url3 = "/V1/trigger-Tordetro-bot/";
            System.out.println("Test Case 3: " + resolveDynamicPathParameters(workflow, url3));

            // Test case 4: Null workflow parameter
            try {
                System.out.println("Test Case 4: " + resolveDynamicPathParameters(null, url1));
            } catch (IllegalArgumentException e) {
                System.out.println("Test Case 4 Expected Error: " + e.getMessage());
            }

            // Test case 5: Null path parameter
            try {
                System.out.println("Test Case 5: " + resolveDynamicPathParameters(workflow, null));
            } catch (IllegalArgumentException e) {
                System.out.println("Test Case 5 Expected Error: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
