package com.tordetro.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.TestDatabases;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scans queued at the cloud stand-in, picked up by the agent's own poller.
 */
class ScanJobTest {

	private static String profileScan, mariadbScan, lineageScan, failingScan;

	@BeforeAll
	static void queueScans() throws Exception {
		TestAgent.start();
		TestDatabases.postgres("saws_shop", TestDatabases.sample("shop-postgres.sql"));
		TestDatabases.mariadb("saws_shop", TestDatabases.sample("shop-mariadb.sql"));
		profileScan = TestAgent.queueJob("scan", "101");
		mariadbScan = TestAgent.queueJob("scan", "102");
		lineageScan = TestAgent.queueJob("scan", "103");
		failingScan = TestAgent.queueJob("scan", "102", "from information_schema.tables", "from information_schema.no_such_table");
	}

	// Waits for the scan's hand-back to the cloud, and returns its payload
	private static JSONObject handBack(String executionId) throws Exception {
		String request = TestAgent.awaitRecorded("requests.jsonl", "/jobs/scan/return-control", executionId);
		JSONObject body = (JSONObject) new JSONParser().parse((String) ((JSONObject) new JSONParser().parse(request)).get("body"));
		assertEquals("sfn-token-" + executionId.substring(5), body.get("taskToken"));
		return (JSONObject) ((JSONObject) new JSONParser().parse((String) body.get("output"))).get("Payload");
	}

	private static Object uploaded(String executionId, String file) throws Exception {
		return new JSONParser().parse(Files.readString(TestAgent.CLOUD.resolve("out/s3/scans/" + executionId + "/" + file)));
	}

	private static JSONObject profileOf(JSONObject table, String column) {
		return (JSONObject) ((JSONObject) ((JSONObject) table.get("cols")).get(column)).get("data_profile");
	}

	@Test
	void catalogAndProfileOfAPostgresSchemaMatchTheData() throws Exception {
		assertEquals(false, handBack(profileScan).get("is_linage_scan"));
		assertEquals(3, ((JSONArray) uploaded(profileScan, "table_catalog_metadata.json")).size());
		assertEquals(13, ((JSONArray) uploaded(profileScan, "column_catalog_metadata.json")).size());

		JSONObject customers = (JSONObject) uploaded(profileScan, "public_customers_input.json");
		assertEquals("4", customers.get("num_rows"));
		assertTrue(((JSONObject) customers.get("cons")).containsKey("id_customers_pkey"));
		JSONObject name = profileOf(customers, "name");
		assertEquals(new JSONParser().parse("{\"Ann\":2,\"Bob\":1,\"Cid\":1}"), ((JSONObject) name.get("cat_stats")).get("categories"));
		assertEquals(new JSONParser().parse("{\"AAA\":4}"), ((JSONObject) name.get("pattern_stats")).get("patterns"));
		JSONObject balance = profileOf(customers, "balance");
		assertEquals(1L, ((JSONObject) balance.get("general_stats")).get("n_missing"));
		assertEquals("95.25", ((JSONObject) balance.get("num_stats")).get("max"));
		JSONObject signup = profileOf(customers, "signup");
		assertEquals(new JSONParser().parse("{\"2024-01-01\":1,\"2024-03-01\":1,\"2024-12-01\":1}"), ((JSONObject) signup.get("num_stats")).get("histograms"));
		JSONObject orders = (JSONObject) uploaded(profileScan, "public_orders_input.json");
		assertEquals("4", orders.get("num_rows"));
		assertEquals(4L, ((JSONObject) profileOf(orders, "order_id").get("cat_stats")).get("n_distinct"));

		// an on-premise agent keeps the sample data, encrypted
		Path sample = Path.of("scan_output", profileScan, "public_customers_sample_data.json");
		assertEquals(4, ((JSONArray) new JSONParser().parse(CryptographicUtil.decrypt(Files.readString(sample)))).size());
		assertFalse(Files.exists(TestAgent.CLOUD.resolve("out/s3/scans/" + profileScan + "/public_customers_sample_data.json.gz")));
	}

	@Test
	void catalogOnlyScanOfMariadbUploadsOneFilePerTable() throws Exception {
		handBack(mariadbScan);
		JSONObject orders = (JSONObject) uploaded(mariadbScan, "saws_shop_orders_input.json");
		assertEquals(java.util.Set.of("order_id", "customer_id", "amount"), ((JSONObject) orders.get("cols")).keySet());
		assertEquals("DECIMAL", ((JSONObject) ((JSONObject) orders.get("cols")).get("amount")).get("type_name"));
		assertTrue(Files.exists(TestAgent.CLOUD.resolve("out/s3/scans/" + mariadbScan + "/saws_shop_customers_input.json")));
	}

	@Test
	void lineageScanRunsItsWorkflow() throws Exception {
		assertEquals(true, handBack(lineageScan).get("is_linage_scan"));
		String result = CryptographicUtil.decrypt(Files.readString(Path.of("data_analysis/workflow", lineageScan, "orders_customer_orders.json")));
		assertEquals(new JSONParser().parse("[{\"name\":\"Ann\",\"orders\":\"2\"},{\"name\":\"Bob\",\"orders\":\"1\"},{\"name\":\"Cid\",\"orders\":\"1\"}]"),
				new JSONParser().parse(result));
	}

	@Test
	void aFailingCatalogQueryUploadsTheErrorAndStillHandsBack() throws Exception {
		handBack(failingScan);
		JSONObject error = (JSONObject) uploaded(failingScan, "error_output.json");
		assertEquals(true, error.get("is_errored"));
		assertEquals("catalog", error.get("error_type"));
		assertTrue(String.valueOf(error.get("error_msg")).contains("no_such_table"));
	}

	@Test
	void aScanIsCountedWhileItRunsAndACancelledOneStillHandsBack() throws Exception {
		// two connections, each profile query taking 4 s, so that the cancel finds queries queued
		String connections = FileUtil.getProperty("max.database.connection.allowed");
		FileUtil.setConfigurationProperty("max.database.connection.allowed", "2");
		String slowScan = TestAgent.queueJob("scan", "101", "from $CHANGEMETABLE$", "from $CHANGEMETABLE$, pg_sleep(4)");
		String jobId = slowScan.substring(5);
		try {
			TestAgent.awaitRecorded("requests.jsonl", "/jobs/scan/start", jobId);
		} finally {
			FileUtil.setConfigurationProperty("max.database.connection.allowed", connections);
		}
		Thread.sleep(3000);
		assertTrue(TestAgent.inUse("jobs") >= 1, "the running scan is counted");
		assertEquals("SUCCESS", TestAgent.text(TestAgent.json("/webservice/jobs/1/cancel", "{\"message\":{\"job_id\":\"" + jobId + "\"}}")));

		assertEquals(false, handBack(slowScan).get("is_linage_scan"));
		assertEquals(3, ((JSONArray) uploaded(slowScan, "table_catalog_metadata.json")).size());
		for (String scan : new String[] { profileScan, mariadbScan, lineageScan, failingScan }) {
			handBack(scan);
		}
		assertEquals(0, TestAgent.inUse("jobs"));
	}
}
