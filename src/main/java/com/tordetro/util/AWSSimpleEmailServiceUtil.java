package com.tordetro.util;

import com.tordetro.logger.CustomLogger;

/**
 * No mail settings (region, sender, recipients) exist, so a communication failure is logged.
 */
public class AWSSimpleEmailServiceUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(AWSSimpleEmailServiceUtil.class);

	public static void sendCommunicationFailureEmail(String errorMessage, String url) {
		logger.error("Communication failure with " + url + ": " + errorMessage);
	}
}
