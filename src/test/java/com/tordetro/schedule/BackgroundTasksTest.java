package com.tordetro.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent's scheduled tasks, called as the scheduler calls them.
 */
class BackgroundTasksTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
	}

	private static <T> T bean(Class<T> type) {
		return EmbeddedJetty.getApplicationContext().getBean(type);
	}

	private static String s3Log() throws Exception {
		Path object = TestAgent.CLOUD.resolve("out/s3-buckets/saws-logs/saws-logs/account-1/saws-1/SAWS.log");
		return Files.exists(object) ? Files.readString(object) : "";
	}

	// S3SAWSLogger.schedule runs on the jobExecutor pool: waits until the S3 object holds the text
	private static String awaitS3Log(String text) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!s3Log().contains(text) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		return s3Log();
	}

	@Test
	void logSyncAppendsTheNewLogLinesToTheS3Object() throws Exception {
		FileUtil.setConfigurationProperty("enable.log.sync", "true");
		try {
			String first = "s3-first-" + UUID.randomUUID();
			LogManager.getLogger(BackgroundTasksTest.class).info(first);
			bean(S3SAWSLogger.class).schedule();
			assertTrue(awaitS3Log(first).contains(first));

			String second = "s3-second-" + UUID.randomUUID();
			LogManager.getLogger(BackgroundTasksTest.class).info(second);
			bean(S3SAWSLogger.class).schedule();
			String log = awaitS3Log(second);
			assertTrue(log.indexOf(first) < log.indexOf(second));
			assertTrue(log.contains("INFO  BackgroundTasksTest - " + second));
			assertTrue(Files.readString(Path.of("logs/SAWS.log")).startsWith(log), "the object is a copy of the log file so far");
		} finally {
			FileUtil.setConfigurationProperty("enable.log.sync", "false");
		}
	}

	@Test
	void theLiveFlagReachesTheCloudWithTheKey() throws Exception {
		bean(SawsLivePoller.class).schedule();
		TestAgent.awaitRecorded("requests.jsonl", "\"path\":\"/saws/live\"", "token=");
	}

	@Test
	void retentionDeletesOnlyTheFoldersOlderThanTheConfiguredDays() throws Exception {
		Path root = Path.of("data_analysis");
		File old = Files.createDirectories(root.resolve("old-" + UUID.randomUUID())).toFile();
		Files.writeString(old.toPath().resolve("rows.json"), "[]");
		File recent = Files.createDirectories(root.resolve("recent-" + UUID.randomUUID())).toFile();
		assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(12)));
		assertTrue(recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
		FileUtil.setConfigurationProperty("data.retention.policy.in.days", "10");

		bean(DataRetentionPolicyExecutor.class).schedule();
		assertTrue(old.exists() && recent.exists(), "retention is off by default");

		FileUtil.setConfigurationProperty("data.retention.policy.enabled", "true");
		try {
			bean(DataRetentionPolicyExecutor.class).schedule();
		} finally {
			FileUtil.setConfigurationProperty("data.retention.policy.enabled", "false");
		}
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertEquals(true, Files.isDirectory(root));
	}
}
