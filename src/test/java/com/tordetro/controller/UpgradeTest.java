package com.tordetro.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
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
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The upgrade ends in a reboot, so this agent runs in a process of its own.
 */
class UpgradeTest {

	private static final String URL = "https://localhost:18184";

	private static String upgrade(String key) throws Exception {
		return TestAgent.text(HttpRequest.newBuilder(URI.create(URL + "/upgradeWebservice"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("key=" + URLEncoder.encode(key, StandardCharsets.UTF_8))));
	}

	@Test
	void theRightKeyDownloadsTheBuildSetsMaintenanceAndReboots() throws Exception {
		TestAgent.start();
		Path home = Path.of("upgrade-agent");
		FileUtils.deleteDirectory(home.toFile());
		Files.createDirectories(home);
		Files.copy(Path.of(TestAgent.KEYSTORE), home.resolve("keystore.p12"));
		Files.writeString(home.resolve("configuration.properties"), "port=18184\nenable.ssl.validation=false\napi.key="
				+ CryptographicUtil.encrypt("cloud-issued-key") + "\n");
		String classpath = new File("../classes").getAbsolutePath() + File.pathSeparator + Files.readString(Path.of("../classpath.txt")).trim();
		Process agent = new ProcessBuilder("java", "-cp", classpath, "com.tordetro.initializer.EmbeddedJetty").directory(home.toFile())
				.redirectErrorStream(true).redirectOutput(home.resolve("agent.out").toFile()).start();
		try {
			long deadline = System.currentTimeMillis() + 60_000;
			while (System.currentTimeMillis() < deadline) {
				try {
					TestAgent.send(HttpRequest.newBuilder(URI.create(URL + "/webservice/isSawsup")));
					break;
				} catch (Exception notYet) {
					Thread.sleep(500);
				}
			}
			assertEquals("INVALID_KEY", upgrade(CryptographicUtil.encrypt("another-key")));
			assertFalse(Files.exists(home.resolve("saws-update.jar")));

			assertEquals("SUCCESS", upgrade(CryptographicUtil.encrypt("cloud-issued-key")));
			assertTrue(agent.waitFor(30, TimeUnit.SECONDS), "the agent reboots: its process ends");
			try (ZipInputStream build = new ZipInputStream(new FileInputStream(home.resolve("saws-update.jar").toFile()))) {
				assertEquals("README.txt", build.getNextEntry().getName());
			}
			Properties settings = new Properties();
			try (FileInputStream in = new FileInputStream(home.resolve("configuration.properties").toFile())) {
				settings.load(in);
			}
			assertEquals("true", settings.getProperty("saws.upgrade.inprogress"));
		} finally {
			agent.destroyForcibly();
		}
	}
}
