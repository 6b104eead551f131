/*
 * Returns the first dot-separated segment after a leading "$$." prefix, or null when the prefix is
 * absent; main prints sample results.
 */
package com.tordetro.workflow.service;

public class StringExtractor {

	public static String extractStringAfterDollarSigns(String input) {
		try {

			if (input == null || !input.startsWith("$$.")) {
				return null; 
			}

			int dotIndex = 3; 

			int nextDotIndex = input.indexOf('.', dotIndex);

			// With no further dot the rest is the segment: "$$.hello" gives "hello", as does
			// "$$.hello.world".
			if (nextDotIndex == -1) {
				return input.substring(dotIndex);
			}

			return input.substring(dotIndex, nextDotIndex);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String[] args) {
		String[] testInputs = { "$$.context.crm_data", "$$.single_modem_threshold_crossing.hello", "$$.hello.world",
				"$$.hello" };

		for (String input : testInputs) {
			System.out.println("Input: " + input);
			System.out.println("Output: " + extractStringAfterDollarSigns(input));
		}
	}
}
