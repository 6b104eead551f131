/*
 * Defines the keys that name query kinds: metadata lookups, rule queries, profile queries by data
 * type and profile result paths. Predicates compare a key case-insensitively against one constant,
 * without trimming, so null gives false.
 */
package com.tordetro.model.ref;

public class RefQueryType {

	/**
	 * The four metadata keys have no matching predicate in this class.
	 */
	public static final String COLUMNS_METADATA = "COLS_META";
	public static final String TABLE_METADATA = "TBL_META";
	public static final String CONS_METADATA = "CONS_META";
	public static final String FOREIGN_CONS_METADATA = "CONS_META_FOREIGN";
	
	
	
	/**
	 * Rule query codes, each with a predicate below, e.g. isMasterQuery("mst") is true but
	 * isMasterQuery("MST ") is false since nothing is trimmed.
	 */
	public static final String STANDARD_RULE_QUERY = "RUL";
	public static final String MASTER_RULE_QUERY = "MST";
	public static final String REFERENCE_RULE_QUERY = "REF";
	public static final String RESULTS_RULE_QUERY = "RES";
	public static final String OTHER_RULE_QUERY = "OTH";
	
	/**
	 * Profile query codes for boolean, date, number and string data.
	 */
	public static final String BOOLEAN_PROFILE_QUERY = "BOL";
	public static final String DATE_PROFILE_QUERY = "DTE";
	public static final String NUMBER_PROFILE_QUERY = "NUM";
	public static final String STRING_PROFILE_QUERY = "STR";
	
	public static final String BASE_PROFILE_QUERY = "BASE_PRF";
	/**
	 * These keys are dotted paths rather than short codes and are matched as whole strings, so
	 * "data_profile.cat_stats" alone does not satisfy isCategoriesProfileQuery.
	 */
	public static final String CATEGORIES_PROFILE_QUERY = "data_profile.cat_stats.categories";
	public static final String HISTOGRAMS_PROFILE_QUERY = "data_profile.num_stats.histograms";
	/**
	 * HISTOGRAMS_JSON_PROFILE_QUERIES shares the prefix of HISTOGRAMS_PROFILE_QUERY, yet
	 * isHistogramsProfileQuery returns false for it because the comparison is exact apart from
	 * case.
	 */
	public static final String HISTOGRAMS_JSON_PROFILE_QUERIES = "data_profile.num_stats.histograms_json";
	public static final String PATTERNS_PROFILE_QUERY = "data_profile.pattern_stats.patterns";
	public static final String SAMPLE_DATA_QUERY = "sample_query";
	public static final String BASE_TABLE_PROFILE_QUERY = "base_table_profile";

	public static boolean isMasterQuery(String queryType) {
		return MASTER_RULE_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isRefQuery(String queryType) {
		return REFERENCE_RULE_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isResultsQuery(String queryType) {
		return RESULTS_RULE_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isOtherQuery(String queryType) {
		return OTHER_RULE_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isStandardQuery(String queryType) {
		return STANDARD_RULE_QUERY.equalsIgnoreCase(queryType);
	}
	
	
	
	
	
	public static boolean isBooleanProfileQuery(String queryType) {
		return BOOLEAN_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}
	
	
	public static boolean isDateProfileQuery(String queryType) {
		return DATE_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}
	
	
	public static boolean isNumberProfileQuery(String queryType) {
		return NUMBER_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}
	
	
	public static boolean isStringProfileQuery(String queryType) {
		return STRING_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}

	public static boolean isBaseProfileQuery(String queryType) {
		return BASE_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isCategoriesProfileQuery(String queryType) {
		return CATEGORIES_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isHistogramsProfileQuery(String queryType) {
		return HISTOGRAMS_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isPatternsProfileQuery(String queryType) {
		return PATTERNS_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}
	
	
	
	/**
	 * Sample and base-table profile keys use lowercase underscore names; the ignore-case match
	 * still accepts "SAMPLE_QUERY".
	 */
	public static boolean isSampleDataQuery(String queryType) {
		return SAMPLE_DATA_QUERY.equalsIgnoreCase(queryType);
	}
	
	public static boolean isBaseTableProfileQuery(String queryType) {
		return BASE_TABLE_PROFILE_QUERY.equalsIgnoreCase(queryType);
	}

}
