package com.tordetro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.rule.TemplateQueries;
import com.tordetro.services.ExecutorServiceHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class SharedRulesTest {

	@Test
	void nullTextCountsAsEmptyButBlankDoesNot() {
		assertTrue(Util.isNullOrEmpty(null));
		assertTrue(Util.isNullOrEmpty(""));
		assertTrue(Util.isNullOrEmpty(String.valueOf((Object) null)));
		assertFalse(Util.isNullOrEmpty(" "));
		assertTrue(Util.isNullOrEmptyTrimmed(" "));
		assertTrue(Util.isNotNullOrEmpty("x"));
	}

	@Test
	void encryptionRoundTripsAndPlainTextDecryptsToNull() {
		String cipherText = CryptographicUtil.encrypt("secret rows ünïcode");
		assertNotEquals("secret rows ünïcode", cipherText);
		assertFalse(cipherText.contains(":") || cipherText.contains("\n"));
		assertEquals("secret rows ünïcode", CryptographicUtil.decrypt(cipherText));
		assertNull(CryptographicUtil.decrypt("[{\"id\":1}]"));
		assertNull(CryptographicUtil.decrypt("dGVzdC1hcGkta2V5"));
		assertNull(CryptographicUtil.decrypt(null));
	}

	@Test
	void differenceInDaysOfJdbcDateAndTimestampTexts() {
		assertEquals(31, DateUtil.getDifferenceDays("2024-01-01", "2024-02-01"));
		assertEquals(1, DateUtil.getDifferenceDays("2024-02-28 23:59:59.123", "2024-02-29 00:00:01"));
		assertEquals(0, DateUtil.getDifferenceDays("2024-03-05 08:00:00+01", "2024-03-05 22:00:00"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aDateProfileWithinOneDayIsBucketedByTheHour() {
		JSONObject histograms = new JSONObject();
		histograms.put("HLY", "hourly $CHANGEME$ of $CHANGEMETABLE$");
		histograms.put("DLY", "daily $CHANGEME$ of $CHANGEMETABLE$");
		assertEquals("hourly placed$at of orders",
				TemplateQueries.getHistogramDateColumnQuery(histograms, "2024-03-05 08:00:00", "2024-03-05 22:00:00", "placed$at", "orders"));
		assertEquals("daily placed$at of orders",
				TemplateQueries.getHistogramDateColumnQuery(histograms, "2024-03-05 08:00:00", "2024-03-07 22:00:00", "placed$at", "orders"));
	}

	@Test
	void shuttingDownAJobStopsEveryPoolItRegistered() {
		ExecutorService main = ExecutorServiceHandler.createExecutorService("job-1");
		ExecutorService catalog = Executors.newSingleThreadExecutor();
		ExecutorServiceHandler.addExecutorService("job-1", catalog);
		ExecutorServiceHandler.addExecutorService("job-1", null);
		ExecutorService other = ExecutorServiceHandler.createExecutorService("job-2");

		ExecutorServiceHandler.shutDownExecutorService("job-1");

		assertTrue(main.isShutdown());
		assertTrue(catalog.isShutdown());
		assertFalse(other.isShutdown());
		ExecutorServiceHandler.shutDownExecutorService("unknown");
		ExecutorServiceHandler.removeExecutorService("job-2");
		assertTrue(other.isShutdown());
	}
}
