package com.tordetro.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.TestDatabases;
import com.tordetro.util.CryptographicUtil;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataSourceControllerTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
		TestDatabases.postgres("saws_sources", "create schema sales");
		TestDatabases.mariadb("saws_sources");
	}

	private static String testConnection(String sourceType, String connection) throws Exception {
		return TestAgent.text(TestAgent.json("/webservice/testConnection", "{\"sourceType\":\"" + sourceType + "\",\"source_id\":\"1\"," + connection + "}"));
	}

	@Test
	void testConnectionReachesPostgresAndMariadbAndReportsAWrongPassword() throws Exception {
		assertEquals("SUCCESS", testConnection("PSQ", TestDatabases.postgresConnection("saws_sources")));
		assertEquals("SUCCESS", testConnection("MSQ", TestDatabases.mariadbConnection("saws_sources")));
		assertEquals("ERROR", testConnection("MSQ", TestDatabases.mariadbConnection("saws_sources").replace("\"db_password\":\"\"", "\"db_password\":\"wrong\"")));
		assertEquals(0, TestAgent.inUse("dbConnections"), "a failed connection is not left counted");
	}

	@Test
	void databasesAndSchemasAreListedWithTheCloudsQuery() throws Exception {
		var databases = TestAgent.send(TestAgent.json("/webservice/sources/7/databases",
				"{\"source_type\":\"PSQ\",\"host\":\"127.0.0.1\",\"port\":\"5432\",\"db_login\":\"postgres\",\"db_password\":\"\"}"));
		assertEquals(200, databases.statusCode());
		assertTrue(new String(databases.body()).contains("{\"db_name\":\"saws_sources\"}"));

		var schemas = TestAgent.send(TestAgent.json("/webservice/sources/7/schemas",
				"{\"source_type\":\"PSQ\"," + TestDatabases.postgresConnection("saws_sources") + "}"));
		JSONObject listed = (JSONObject) new JSONParser().parse(new String(schemas.body()));
		assertEquals(200, schemas.statusCode());
		assertEquals("[{\"schema_name\":\"public\"},{\"schema_name\":\"sales\"}]", ((JSONArray) listed.get("results")).toJSONString());
		assertTrue(TestAgent.recorded("requests.jsonl").stream().anyMatch(line -> line.contains("/sources/7/metadata-query")
				&& line.contains("\"x-api-key\":\"" + TestAgent.API_KEY + "\"")));
	}

	@Test
	void anUnreachableSourceGives401AndAnEmptyObject() throws Exception {
		var response = TestAgent.send(TestAgent.json("/webservice/sources/7/databases",
				"{\"source_type\":\"PSQ\",\"host\":\"127.0.0.1\",\"port\":\"5999\",\"db_login\":\"postgres\",\"db_password\":\"\"}"));
		assertEquals(401, response.statusCode());
		assertEquals("{}", new String(response.body()));
		assertEquals(0, TestAgent.inUse("dbConnections"));
	}

	@Test
	void cdataEndpointsStopAtTheLicenceGate() throws Exception {
		String jwt = Base64.getEncoder().encodeToString("{\"project_id\":\"p\",\"type\":\"service_account\"}".getBytes());
		JSONObject datasets = (JSONObject) new JSONParser().parse(TestAgent.text(TestAgent.json("/webservice/getGBQDatasets", jwt)));
		assertTrue(String.valueOf(datasets.get("exception")).contains("OEM licence key"));

		String oauth = "{\"clientId\":\"c\",\"secretKey\":\"s\",\"connectionPrefix\":\"jdbc:salesforce\","
				+ "\"driverClassName\":\"cdata.jdbc.salesforce.SalesforceDriver\",\"sourceId\":\"5\",\"sourceType\":\"SLF\",\"connectionId\":\"c1\"}";
		JSONObject verifierCode = (JSONObject) new JSONParser().parse(TestAgent.text(TestAgent.json("/webservice/getVerifierCode", oauth)));
		assertEquals("FAILED", verifierCode.get("status"));
		assertTrue(String.valueOf(verifierCode.get("error")).contains("OEM licence key"));
		assertEquals(401, TestAgent.send(TestAgent.json("/webservice/authenticateVerifierCode", oauth.replace("}", ",\"verifierCode\":\"v\"}"))).statusCode());
		assertEquals("ERROR", testConnection("MDB", "\"host\":\"127.0.0.1\",\"port\":\"27017\",\"db_login\":\"u\",\"db_password\":\"p\""));
	}

	@Test
	void aCommandRunsInTheAgentFolderOnlyWithTheApiKey() throws Exception {
		Files.deleteIfExists(Path.of("command-ran"));
		assertEquals(403, TestAgent.send(TestAgent.request("/webservice/runCmd").POST(HttpRequest.BodyPublishers.ofString("touch command-ran"))).statusCode());
		assertTrue(Files.notExists(Path.of("command-ran")));
		String key = Base64.getEncoder().encodeToString(TestAgent.API_KEY.getBytes());
		assertEquals(200, TestAgent.send(TestAgent.request("/webservice/runCmd").header("x-api-key", key)
				.POST(HttpRequest.BodyPublishers.ofString("touch command-ran"))).statusCode());
		assertTrue(Files.exists(Path.of("command-ran")));
	}

	@Test
	void cdataLibraryUpdateNeedsTheIssuedKey() throws Exception {
		String wrongKey = CryptographicUtil.encrypt("not-the-key");
		assertEquals("INVALID_KEY", TestAgent.text(TestAgent.request("/webservice/updateCdataLibs").POST(HttpRequest.BodyPublishers.ofString(wrongKey))));
		String rightKey = CryptographicUtil.encrypt("test-cloud-key");
		assertEquals("DOWNLOAD", TestAgent.text(TestAgent.request("/webservice/updateCdataLibs").POST(HttpRequest.BodyPublishers.ofString(rightKey))));

		TestAgent.send(TestAgent.request("/webservice/downloadNewCdataLibs").POST(HttpRequest.BodyPublishers.noBody()));
		assertTrue(Files.exists(Path.of("drivers", "README.txt")));
	}
}
