/*
 * Holds database tests as JSON objects appended to the inherited getDbInfoAndQueryList collection,
 * and overrides executeDependents to do nothing, so running it triggers no follow-on work.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.LogFormat;

import java.util.concurrent.ExecutorService;

import org.json.simple.JSONObject;

public class BasicDataQualityRule extends Executable {

	public BasicDataQualityRule(ExecutorService executorService, DataSourceFactory dataSourceFactory, String certType,
			String postURL, LogFormat logFormat) {
		super(executorService, dataSourceFactory, certType, postURL, logFormat);
	}
	
	/**
	 * Each call appends, so adding the same test twice queues it twice.
	 */
	public void addDbTest(JSONObject test) {
		super.getDbInfoAndQueryList().add(test);
	}

	@Override
	public void executeDependents() {
	}
}
