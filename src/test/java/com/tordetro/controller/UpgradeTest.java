package com.tordetro.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.TestDatabases;
import com.tordetro.util.CryptographicUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The upgrade ends in a reboot, so this agent runs in a process of its own, under the stand-in of its service.
 */
class UpgradeTest {

	private static final String URL = "https://localhost:18184";

	private static String upgrade(String key) throws Exception {
		return TestAgent.text(HttpRequest.newBuilder(URI.create(URL + "/upgradeWebservice"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("key=" + URLEncoder.encode(key, StandardCharsets.UTF_8))));
	}

	private static void awaitUp() throws Exception {
		long deadline = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < deadline) {
			try {
				TestAgent.send(HttpRequest.newBuilder(URI.create(URL + "/webservice/isSawsup")));
				return;
			} catch (Exception notYet) {
				Thread.sleep(500);
			}
		}
		throw new AssertionError("the agent is not up");
	}

	// Waits for the n-th restart by the service stand-in
	private static void awaitReboot(Path home, int n, long seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000;
		while (Files.readString(home.resolve("agent.out")).split("SAWS ended for a reboot", -1).length <= n) {
			assertTrue(System.currentTimeMillis() < deadline, "the agent reboots");
			Thread.sleep(500);
		}
	}

	@Test
	void theRightKeyDownloadsTheBuildSetsMaintenanceAndRebootsAtOnceOrOnceIdle() throws Exception {
		TestAgent.start();
		Path home = Path.of("upgrade-agent");
		FileUtils.deleteDirectory(home.toFile());
		Files.createDirectories(home);
		Files.copy(Path.of(TestAgent.KEYSTORE), home.resolve("keystore.p12"));
		Files.writeString(home.resolve("configuration.properties"), "port=18184\nenable.ssl.validation=false\napi.key="
				+ CryptographicUtil.encrypt("cloud-issued-key") + "\n");
		// the agent runs under the stand-in of its service, which starts it again after a reboot
		Process service = new ProcessBuilder("bash", new File("../../stubs/saws-service.sh").getAbsolutePath()).directory(home.toFile())
				.redirectErrorStream(true).redirectOutput(home.resolve("agent.out").toFile()).start();
		try {
			awaitUp();
			assertEquals("INVALID_KEY", upgrade(CryptographicUtil.encrypt("another-key")));
			assertFalse(Files.exists(home.resolve("saws-update.jar")));

			assertEquals("SUCCESS", upgrade(CryptographicUtil.encrypt("cloud-issued-key")));
			awaitReboot(home, 1, 30);
			try (ZipInputStream build = new ZipInputStream(new FileInputStream(home.resolve("saws-update.jar").toFile()))) {
				assertEquals("README.txt", build.getNextEntry().getName());
			}
			Properties settings = new Properties();
			try (FileInputStream in = new FileInputStream(home.resolve("configuration.properties").toFile())) {
				settings.load(in);
			}
			assertEquals("true", settings.getProperty("saws.upgrade.inprogress"));
			awaitUp();

			// busy with a query: a wrong key is refused, the right one schedules the upgrade for when the agent is idle
			Files.delete(home.resolve("saws-update.jar"));
			assertEquals("SUCCESS", TestAgent.text(HttpRequest.newBuilder(URI.create(URL + "/webservice/sources/1/execute"))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"connection_config\":{"
							+ TestDatabases.postgresConnection("postgres") + "},\"source_type\":\"PSQ\",\"is_cdata_src\":\"false\","
							+ "\"query_id\":\"busy\",\"result_limit\":\"1\",\"queries\":[{\"query_sql\":\"select pg_sleep(8) as s\","
							+ "\"seq_id\":1,\"query_type\":\"analytics_query\"}]}"))));
			Thread.sleep(2000);
			assertEquals("INVALID_KEY", upgrade(CryptographicUtil.encrypt("another-key")));
			assertEquals("EXECUTTION_IN_PROGRESS", upgrade(CryptographicUtil.encrypt("cloud-issued-key")));
			assertFalse(Files.exists(home.resolve("saws-update.jar")));
			awaitReboot(home, 2, 90);
			assertTrue(Files.exists(home.resolve("saws-update.jar")));
			awaitUp();
		} finally {
			service.descendants().forEach(ProcessHandle::destroy);
			service.destroy();
		}
	}
}
