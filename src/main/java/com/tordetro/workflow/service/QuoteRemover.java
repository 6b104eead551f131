/*
 * Strips one pair of matching enclosing quotes (double, single or backtick) from a string.
 */
package com.tordetro.workflow.service;

public class QuoteRemover {

    public static String removeQuotes(String attr) {
		char[] quotes = { '"', '\'', '`' };

		// Ends must match, so "x' stays; a lone quote passes unchanged.
		if (attr.length() >= 2 && contains(quotes, attr.charAt(0)) && contains(quotes, attr.charAt(attr.length() - 1))
				&& (attr.charAt(0) == attr.charAt(attr.length() - 1))) {
			attr = attr.substring(1, attr.length() - 1);
		}
		return attr;
	}

	private static boolean contains(char[] arr, char target) {
		for (char c : arr) {
			if (c == target) {
				return true;
			}
		}
		return false;
	}
}
