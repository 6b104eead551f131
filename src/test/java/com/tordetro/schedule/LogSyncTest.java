package com.tordetro.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tordetro.TestAgent;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class LogSyncTest {

	private static long framesWith(String text) throws Exception {
		return TestAgent.recorded("websocket.jsonl").stream()
				.filter(frame -> frame.contains("\"context\":\"logSync\"") && frame.contains(text)).count();
	}

	@Test
	void newLogLinesReachTheCloudOnceThroughTheSchedule() throws Exception {
		TestAgent.start();
		String marker = "log-sync-marker-" + UUID.randomUUID();
		LogManager.getLogger(LogSyncTest.class).info(marker);

		long deadline = System.currentTimeMillis() + 40_000;
		while (framesWith(marker) == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(500);
		}
		assertEquals(1, framesWith(marker));

		// the next runs send only what was added since
		Thread.sleep(16_000);
		assertEquals(1, framesWith(marker));
	}
}
