/*
 * Groups one BaseProfileQueries per column data-type code: BOL, DTE, NUM and STR. The JSON
 * constructor fills only the codes present in the payload. getQueries looks a group up by code,
 * and toJSON writes back only the non-null groups. A parse followed by serialization therefore
 * keeps the same set of codes.
 */
package com.tordetro.rule;

import org.json.simple.JSONObject;

public class ProfileQueries {
	private BaseProfileQueries booleanQueries;
	private BaseProfileQueries dateQueries;
	private BaseProfileQueries numberQueries;
	private BaseProfileQueries stringQueries;

	public ProfileQueries(BaseProfileQueries booleanQueries, BaseProfileQueries dateQueries,
			BaseProfileQueries numberQueries, BaseProfileQueries stringQueries) {
		super();
		this.booleanQueries = booleanQueries;
		this.dateQueries = dateQueries;
		this.numberQueries = numberQueries;
		this.stringQueries = stringQueries;
	}

	/**
	 * Each group is built only when its code is a key, so absent codes leave their field null.
	 */
	public ProfileQueries(JSONObject profileQueriesJson) {
		super();
		// Populate the boolean queries;
		if (profileQueriesJson.containsKey("BOL"))
			this.booleanQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("BOL"));

		// Populate the date queries;
		if (profileQueriesJson.containsKey("DTE"))
			this.dateQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("DTE"));

		// Populate the number queries;
		if (profileQueriesJson.containsKey("NUM"))
			this.numberQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("NUM"));

		// Populate the string queries;
		if (profileQueriesJson.containsKey("STR"))
			this.stringQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("STR"));
	}

	// Getters & Setters

	public BaseProfileQueries getQueries(String type) {
		// Maps a type code to its field, so "NUM" returns numberQueries. An unknown code returns
		// null, the same as a known code whose group is unset. A null type throws
		// NullPointerException, because a switch on a String dereferences it.
		switch (type) {
		case "BOL":
			return this.booleanQueries;
		case "DTE":
			return this.dateQueries;
		case "NUM":
			return this.numberQueries;
		case "STR":
			return this.stringQueries;
		default:
			return null;

		}
	}

	public BaseProfileQueries getBooleanQueries() {
		return booleanQueries;
	}

	public void setBooleanQueries(BaseProfileQueries booleanQueries) {
		this.booleanQueries = booleanQueries;
	}

	public BaseProfileQueries getDateQueries() {
		return dateQueries;
	}

	public void setDateQueries(BaseProfileQueries dateQueries) {
		this.dateQueries = dateQueries;
	}

	public BaseProfileQueries getNumberQueries() {
		return numberQueries;
	}

	public void setNumberQueries(BaseProfileQueries numberQueries) {
		this.numberQueries = numberQueries;
	}

	public BaseProfileQueries getStringQueries() {
		return stringQueries;
	}

	public void setStringQueries(BaseProfileQueries stringQueries) {
		this.stringQueries = stringQueries;
	}
	
	/**
	 * Null groups are left out rather than written as null, so the output has between zero and
	 * four keys.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		if(this.booleanQueries!=null)
			json.put("BOL", this.booleanQueries.toJSON());
		if(this.dateQueries!=null)
			json.put("DTE", this.dateQueries.toJSON());
		if(this.numberQueries!=null)
			json.put("NUM", this.numberQueries.toJSON());
		if(this.stringQueries!=null)
			json.put("STR", this.stringQueries.toJSON());
		return json;
	}

}
