/*
 * Carries the profiling statistics for one column: eight scalar measures kept as strings and three
 * JSON sub-objects. The JSONObject constructor reads the scalars from a nested BASE_PRF object and
 * the sub-objects from top-level keys. toJSON writes everything into one flat object under partly
 * renamed keys, and ColumnDetail calls both when reading and writing its prf_output.
 */
package com.tordetro.rule;

import org.json.simple.JSONObject;

public class ColumnProfileOutput {

	/**
	 * Counts are held as text, whatever numeric type the source JSON carried.
	 */
	private String countAll;
	private String blankCount;
	private String emptyCount;
	private String distinctCount;
	private String minValue;
	private String maxValue;
	private String minLength;
	private String maxLength;
	/**
	 * dist, hist and patr hold the JSONObject instances taken from the input, so a change through
	 * one reference shows in the other.
	 */
	private JSONObject dist;
	private JSONObject hist;
	private JSONObject patr;

	public ColumnProfileOutput(String countAll, String blankCount, String emptyCount, String distinctCount,
			String minValue, String maxValue, String minLength, String maxLength, JSONObject dist, JSONObject hist,
			JSONObject patr) {
		this.countAll = countAll;
		this.blankCount = blankCount;
		this.emptyCount = emptyCount;
		this.distinctCount = distinctCount;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.dist = dist;
		this.hist = hist;
		this.patr = patr;
	}

	/**
	 * BASE_PRF must be present, since every scalar read dereferences it; a missing key raises
	 * NullPointerException.
	 */
	public ColumnProfileOutput(JSONObject jsonObject) {
		JSONObject baseProfileQueryInfo = (JSONObject) jsonObject.get("BASE_PRF");

		// Each scalar keeps a null or absent value as null and otherwise stringifies it; for
		// example a Long 120 becomes "120" and a Double 3.5 becomes "3.5".
		this.countAll = (baseProfileQueryInfo.get("count_all") != null)
				? String.valueOf(baseProfileQueryInfo.get("count_all"))
				: null;

		this.blankCount = (baseProfileQueryInfo.get("count_blanks") != null)
				? String.valueOf(baseProfileQueryInfo.get("count_blanks"))
				: null;

		this.emptyCount = (baseProfileQueryInfo.get("count_empty") != null)
				? String.valueOf(baseProfileQueryInfo.get("count_empty"))
				: null;

		this.distinctCount = (baseProfileQueryInfo.get("count_distinct") != null)
				? String.valueOf(baseProfileQueryInfo.get("count_distinct"))
				: null;
		this.minValue = (baseProfileQueryInfo.get("min_value") != null)
				? String.valueOf(baseProfileQueryInfo.get("min_value"))
				: null;
		this.maxValue = (baseProfileQueryInfo.get("max_value") != null)
				? String.valueOf(baseProfileQueryInfo.get("max_value"))
				: null;
		this.minLength = (baseProfileQueryInfo.get("min_length") != null)
				? String.valueOf(baseProfileQueryInfo.get("min_length"))
				: null;
		this.maxLength = (baseProfileQueryInfo.get("max_length") != null)
				? String.valueOf(baseProfileQueryInfo.get("max_length"))
				: null;
		// These dotted names are looked up as single literal keys in the top-level object, not as
		// a path through nested objects, and a non-object value fails the cast.
		this.dist = (JSONObject) jsonObject.get("data_profile.cat_stats.categories");
		this.hist = (JSONObject) jsonObject.get("data_profile.num_stats.histograms");
		this.patr = (JSONObject) jsonObject.get("data_profile.pattern_stats.patterns");
	}

	/**
	 * Keys differ from the input (count_blanks becomes blank_cnt, count_empty becomes empty_cnt,
	 * count_distinct becomes dist_cnt) and nothing sits under BASE_PRF, so this output cannot be
	 * fed back to the JSONObject constructor.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("count_all", this.countAll);
		jsonObject.put("blank_cnt", this.blankCount);
		jsonObject.put("empty_cnt", this.emptyCount);
		jsonObject.put("dist_cnt", this.distinctCount);
		jsonObject.put("min_value", this.minValue);
		jsonObject.put("max_value", this.maxValue);
		jsonObject.put("min_length", this.minLength);
		jsonObject.put("max_length", this.maxLength);
		jsonObject.put("dist", this.dist);
		jsonObject.put("hist", this.hist);
		jsonObject.put("patr", this.patr);
		return jsonObject;
	}

	public String getCountAll() {
		return countAll;
	}

	public void setCountAll(String countAll) {
		this.countAll = countAll;
	}

	public String getBlankCount() {
		return blankCount;
	}

	public void setBlankCount(String blankCount) {
		this.blankCount = blankCount;
	}

	public String getEmptyCount() {
		return emptyCount;
	}

	public void setEmptyCount(String emptyCount) {
		this.emptyCount = emptyCount;
	}

	public String getDistinctCount() {
		return distinctCount;
	}

	public void setDistinctCount(String distinctCount) {
		this.distinctCount = distinctCount;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMinLength() {
		return minLength;
	}

	public void setMinLength(String minLength) {
		this.minLength = minLength;
	}

	public String getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
	}

	public JSONObject getDist() {
		return dist;
	}

	public void setDist(JSONObject dist) {
		this.dist = dist;
	}

	public JSONObject getHist() {
		return hist;
	}

	public void setHist(JSONObject hist) {
		this.hist = hist;
	}

	public JSONObject getPatr() {
		return patr;
	}

	public void setPatr(JSONObject patr) {
		this.patr = patr;
	}
}
