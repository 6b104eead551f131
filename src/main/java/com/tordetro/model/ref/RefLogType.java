/*
 * Names the log categories (connector, scan, chat, rule) and tests a file type string against
 * each, ignoring case; a null argument returns false and surrounding spaces are not trimmed.
 */
package com.tordetro.model.ref;

public class RefLogType {

	public static final String CONNECTOR = "connector";
	public static final String SCAN = "scan";
	public static final String CHAT = "chat";
	public static final String RULE = "rule";


	public static boolean isConnector(String fileType) {
		return CONNECTOR.equalsIgnoreCase(fileType);
	}

	public static boolean isScan(String fileType) {
		return SCAN.equalsIgnoreCase(fileType);
	}

	public static boolean isChat(String fileType) {
		return CHAT.equalsIgnoreCase(fileType);
	}

	public static boolean isRule(String fileType) {
		return RULE.equalsIgnoreCase(fileType);
	}

}
