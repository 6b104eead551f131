package com.tordetro.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.TestDatabases;
import com.tordetro.util.CryptographicUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rule jobs posted to the agent as the cloud posts them.
 */
class RuleJobTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
		TestDatabases.postgres("saws_rules", TestDatabases.sample("shop-postgres.sql"));
		TestDatabases.mariadb("saws_rules", TestDatabases.sample("shop-mariadb.sql"));
	}

	// The sample rule job with its own job and execution id, on the test databases
	private static String job(String jobId, String... replacements) throws Exception {
		String job = Files.readString(Path.of("../../stubs/jobs/rules/202.json")).replace("\"202\"", "\"" + jobId + "\"")
				.replace("exec-202", "exec-" + jobId).replace("saws_shop", "saws_rules");
		for (int i = 0; i < replacements.length; i += 2) {
			job = job.replace(replacements[i], replacements[i + 1]);
		}
		return job;
	}

	private static void post(String jobId, String type, String message) throws Exception {
		assertEquals("SUCCESS", TestAgent.text(TestAgent.json("/webservice/jobs/1/execute", "{\"type\":\"" + type + "\",\"message\":" + message + "}")));
	}

	private static Object output(String jobId, String file) throws Exception {
		return new JSONParser().parse(CryptographicUtil.decrypt(Files.readString(Path.of("dq_analysis", "exec-" + jobId, file))));
	}

	private static JSONObject metadata(String jobId, String file) throws Exception {
		return (JSONObject) new JSONParser().parse(Files.readString(TestAgent.CLOUD.resolve("out/s3/rules/exec-" + jobId + "/" + file)));
	}

	@Test
	void eachKindOfNodeGivesTheResultsOfTheData() throws Exception {
		String jobId = "r-" + UUID.randomUUID();
		post(jobId, "JSON", job(jobId));
		TestAgent.awaitRecorded("requests.jsonl", "/jobs/rules/" + jobId + "/status", "exec-" + jobId);
		TestAgent.awaitRecorded("websocket.jsonl", "\"context\":\"socketConnection\"", jobId);
		for (String file : new String[] { "R1_output_metadata.json", "R2_output_metadata.json", "R3_output_metadata.json",
				"public_customers_output.json", "R5_output_metadata.json" }) {
			TestAgent.awaitRecorded("websocket.jsonl", "\"context\":\"jobQuery\"", "rules/exec-" + jobId + "/" + file);
		}

		assertEquals(new JSONParser().parse("[{\"name\":\"Cid\",\"id\":\"3\"}]"), output(jobId, "R1_Q1_output.json"));
		assertEquals(new JSONParser().parse("[{\"customer_id\":\"9\",\"order_id\":\"99\"}]"), output(jobId, "R2_X_output.json"));
		JSONArray differences = (JSONArray) output(jobId, "R3_X_output.json");
		assertEquals(3, differences.size());
		assertTrue(differences.contains(new JSONParser().parse("{\"base_oid\":\"13\",\"ref_oid\":\"13\",\"base_amount\":\"3.25\",\"ref_amount\":\"4.25\"}")));
		JSONObject compareResult = (JSONObject) ((JSONArray) metadata(jobId, "R3_output_metadata.json").get("sql_queries")).get(2);
		assertEquals("0", compareResult.get("qry_exec_status"));
		assertEquals(new JSONParser().parse("[{\"amount\":\"7.50\",\"order_id\":\"11\"}]"), output(jobId, "R5_Q1_output.json"));

		JSONObject profile = metadata(jobId, "public_customers_output.json");
		assertEquals("4", ((JSONObject) profile.get("tbl_prf_output")).get("tbl_record_cnt"));
		JSONObject name = (JSONObject) ((JSONObject) ((JSONArray) profile.get("col_details")).get(0)).get("prf_output");
		assertEquals(new JSONParser().parse("{\"Ann\":2,\"Bob\":1,\"Cid\":1}"), name.get("dist"));
		JSONArray sample = (JSONArray) output(jobId, "public_customers_sample_data.json");
		assertEquals("XXX", ((JSONObject) sample.get(0)).get("signup"));
	}

	@Test
	void aForeignKeyRuleWithNothingMissingReportsItsResultQueryRun() throws Exception {
		String jobId = "r-" + UUID.randomUUID();
		// a NULL key refers to no customer: it is not missing
		post(jobId, "JSON", job(jobId, "as mvalues from public.orders_archive", "as mvalues from public.orders_archive where customer_id <> 9 union all select null"));
		TestAgent.awaitRecorded("websocket.jsonl", "\"context\":\"jobQuery\"", "rules/exec-" + jobId + "/R2_output_metadata.json");
		JSONObject result = (JSONObject) ((JSONArray) metadata(jobId, "R2_output_metadata.json").get("sql_queries")).get(2);
		assertEquals("0", result.get("qry_exec_status"));
		assertEquals(new JSONArray(), output(jobId, "R2_X_output.json"));
	}

	@Test
	void theJobMayComeAsAPreSignedUrlToItsJson() throws Exception {
		String jobId = "r-" + UUID.randomUUID();
		Files.writeString(TestAgent.CLOUD.resolve("jobs/api/" + jobId + ".json"), job(jobId));
		post(jobId, "URL", "\"https://localhost:9443/api/" + jobId + "\"");
		TestAgent.awaitRecorded("requests.jsonl", "/jobs/rules/" + jobId + "/status");
		assertEquals(new JSONParser().parse("[{\"name\":\"Cid\",\"id\":\"3\"}]"), output(jobId, "R1_Q1_output.json"));
	}

	@Test
	void aCancelStopsTheRunningJob() throws Exception {
		String jobId = "r-" + UUID.randomUUID();
		post(jobId, "JSON", job(jobId, "select id, name from public.customers where signup is null",
				"select id, name from public.customers, pg_sleep(20) where signup is null"));
		TestAgent.awaitRecorded("websocket.jsonl", "\"context\":\"socketConnection\"", jobId);
		Thread.sleep(2000);
		assertEquals(1, TestAgent.inUse("jobs"), "the running job is counted");
		assertEquals("SUCCESS", TestAgent.text(TestAgent.json("/webservice/jobs/1/cancel", "{\"message\":{\"job_id\":\"" + jobId + "\"}}")));

		Thread.sleep(25_000);
		// the nodes after the cancel run no query and say so, and the stopped job still reports its status
		TestAgent.awaitRecorded("requests.jsonl", "/jobs/rules/" + jobId + "/status");
		assertFalse(Files.exists(Path.of("dq_analysis", "exec-" + jobId, "R5_Q1_output.json")));
		JSONObject notRun = (JSONObject) ((JSONArray) metadata(jobId, "R5_output_metadata.json").get("sql_queries")).get(0);
		assertEquals("-1", notRun.get("qry_exec_status"));
		assertEquals(0, TestAgent.inUse("jobs"));
	}
}
