package com.tordetro.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Util {

	// Callers pass String.valueOf(obj), so the text "null" counts as empty too
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty() || "null".equals(value);
	}

	public static boolean isNotNullOrEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	public static boolean isNullOrEmptyTrimmed(String value) {
		return value == null || isNullOrEmpty(value.trim());
	}

	public static double roundDouble(double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Splits the text into consecutive batches of at most maxBytes UTF-8 bytes, never inside a code point.
	 */
	public static List<String> splitStringIntoBatches(String text, int maxBytes) {
		List<String> batches = new ArrayList<>();
		if (text == null) {
			return batches;
		}
		int start = 0;
		int bytes = 0;
		for (int i = 0; i < text.length();) {
			int codePoint = text.codePointAt(i);
			int length = Character.charCount(codePoint);
			int size = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
			if (bytes + size > maxBytes && i > start) {
				batches.add(text.substring(start, i));
				start = i;
				bytes = 0;
			}
			bytes += size;
			i += length;
		}
		if (start < text.length()) {
			batches.add(text.substring(start));
		}
		return batches;
	}

	public static String getUserEmailAddress(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (String) session.getAttribute("loggedInUserName");
	}
}
