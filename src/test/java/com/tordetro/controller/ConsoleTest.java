package com.tordetro.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.util.FileUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsoleTest {

	@BeforeAll
	static void startAgent() throws Exception {
		TestAgent.start();
		FileUtil.setConfigurationProperty("admin.list", "other@example.com, Admin@Example.com");
	}

	@Test
	void signInGuardsThePagesAndSignOutEndsTheSession() throws Exception {
		for (String page : new String[] { "/home", "/status", "/configuration" }) {
			var response = TestAgent.send(TestAgent.request(page));
			assertEquals(302, response.statusCode());
			assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/login"));
		}
		assertTrue(TestAgent.text(TestAgent.request("/login")).contains("name=\"password\""));
		assertEquals("login", TestAgent.text(TestAgent.form("/login.do", "emailAddress=nobody@example.com&password=admin-password")));
		assertEquals("login", TestAgent.text(TestAgent.form("/login.do", "emailAddress=admin@example.com&password=wrong")));
		assertEquals("SUCCESS", TestAgent.text(TestAgent.form("/login.do", "emailAddress=admin@example.com&password=admin-password")));

		assertTrue(TestAgent.text(TestAgent.request("/home")).contains("href=\"configuration\""));
		assertTrue(TestAgent.text(TestAgent.request("/status")).contains("Version: 1.0.0"));
		// the form is not sent without the number of connections, which the settings must have
		assertTrue(TestAgent.text(TestAgent.request("/configuration")).matches("(?s).*name=\"maxDatabases\"[^>]* required>.*"));

		TestAgent.send(TestAgent.request("/logout"));
		assertEquals(302, TestAgent.send(TestAgent.request("/home")).statusCode());
	}

	@Test
	void savingTheConfigurationFormRewritesTheSettings() throws Exception {
		String form = "maxJobs=5&maxDatabases=7&sawsKey=" + java.net.URLEncoder.encode(TestAgent.API_KEY, "UTF-8") + "&logFilePath=SAWS.log&logLevel=DEBUG&enableLogSync=true";
		assertEquals("SUCCESS", TestAgent.text(TestAgent.form("/updateSAWSConfiguration", form)));
		assertEquals("7", FileUtil.getProperty("max.database.connection.allowed"));
		assertEquals("DEBUG", FileUtil.getProperty("logLevel"));
		assertEquals("true", FileUtil.getProperty("enable.log.sync"));
		// a form without the log file keeps the log file setting and saves the rest
		TestAgent.text(TestAgent.form("/updateSAWSConfiguration", form.replace("DEBUG", "INFO").replace("=true", "=false")
				.replace("maxDatabases=7", "maxDatabases=6").replace("&logFilePath=SAWS.log", "")));
		assertEquals("6", FileUtil.getProperty("max.database.connection.allowed"));
		assertEquals("SAWS.log", FileUtil.getProperty("logFilePath"));
	}

	@Test
	void statusDetailsGivesTheMonitorsFigures() throws Exception {
		Thread.sleep(1000);
		JSONObject status = (JSONObject) new JSONParser().parse(TestAgent.text(TestAgent.request("/statusDetails")));
		JSONObject memory = (JSONObject) status.get("memory");
		assertTrue(((java.util.List<?>) memory.get("data")).size() > 0);
		assertTrue(String.valueOf(memory.get("memoryUsage")).endsWith("%"));
		assertEquals(FileUtil.getProperty("max.database.connection.allowed"),
				String.valueOf(((JSONObject) status.get("dbConnections")).get("connectionLimit")));
		assertTrue(status.get("serverStartTime") != null);
	}
}
