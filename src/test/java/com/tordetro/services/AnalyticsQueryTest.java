package com.tordetro.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.TestDatabases;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnalyticsQueryTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
		TestDatabases.postgres("saws_chat", "create table orders(id int primary key, customer text, amount numeric(8,2), placed date, paid boolean)",
				"insert into orders values (1,'acme',10.5,'2024-01-02',true),(2,'globex',20,'2024-02-03',false),(3,'acme',7,'2024-03-04',true)");
	}

	// Posts the chat request as the cloud does and returns the websocket message it ends in
	private static JSONObject ask(String queryId, String analyticsSql, String extra) throws Exception {
		String request = "{\"connection_config\":{" + TestDatabases.postgresConnection("saws_chat") + "},\"source_type\":\"PSQ\","
				+ "\"is_cdata_src\":\"false\",\"query_id\":\"" + queryId + "\",\"result_limit\":\"100\",\"queries\":["
				+ "{\"query_sql\":\"" + analyticsSql + "\",\"seq_id\":1,\"query_type\":\"analytics_query\",\"output_formate\":\"json\"},"
				+ "{\"query_sql\":\"select count(*) as count from orders\",\"seq_id\":2,\"query_type\":\"count_query\"}],"
				+ "\"saws_id\":\"saws-1\",\"browser_connection_id\":\"browser-1\",\"analysis_id\":\"analysis-1\",\"source_id\":\"1\"" + extra + "}";
		assertEquals("SUCCESS", TestAgent.text(TestAgent.json("/webservice/sources/1/execute", request)));
		String frame = TestAgent.awaitRecorded("websocket.jsonl", "\"query_id\":\"" + queryId + "\"");
		return (JSONObject) ((JSONObject) new JSONParser().parse(frame)).get("message");
	}

	private static String download(String path, String key) throws Exception {
		var request = TestAgent.request(path);
		if (key != null) {
			request.header("x-api-key", Base64.getEncoder().encodeToString(key.getBytes()));
		}
		var response = TestAgent.send(request);
		return response.statusCode() == 200 ? new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes())
				: String.valueOf(response.statusCode());
	}

	@Test
	void chatQueryWritesEncryptedRowsAndProfileAndTheBrowserDownloadsThem() throws Exception {
		String queryId = "q-" + UUID.randomUUID();
		JSONObject message = ask(queryId, "select id, customer, amount, placed, paid from orders where customer = 'acme' order by id", "");

		assertEquals(200L, message.get("status_code"));
		assertEquals("2", message.get("total_records"));
		assertEquals("3", message.get("tbl_record_count"));
		assertEquals("browser-1", message.get("browser_connection_id"));
		String rowsFile = "./data_analysis/" + queryId + "/output_10k.json";
		assertEquals(rowsFile, message.get("sample_records_json"));
		String rows = "[{\"amount\":\"10.50\",\"placed\":\"2024-01-02\",\"paid\":\"t\",\"id\":\"1\",\"customer\":\"acme\"},"
				+ "{\"amount\":\"7.00\",\"placed\":\"2024-03-04\",\"paid\":\"t\",\"id\":\"3\",\"customer\":\"acme\"}]";
		assertEquals(new JSONParser().parse(rows), new JSONParser().parse(CryptographicUtil.decrypt(Files.readString(Path.of(rowsFile)))));
		String profile = Files.readString(Path.of(String.valueOf(message.get("profile_json"))));
		assertTrue(profile.contains("{\"name\":\"id\",\"data_type\":\"NUM\",\"seq_id\":1}"));
		assertTrue(profile.contains("{\"name\":\"amount\",\"data_type\":\"DEC\",\"seq_id\":3}"));
		assertTrue(profile.contains("\"COL_DATA_TYPE\":\"Date\""));

		assertEquals(new JSONParser().parse(rows), new JSONParser().parse(download("/webservice/queries/results?filePath=" + rowsFile, TestAgent.API_KEY)));
		assertEquals(new JSONParser().parse(rows), new JSONParser().parse(download("/scan/sample-data?filePath=" + rowsFile, TestAgent.API_KEY)));
		assertEquals("403", download("/webservice/queries/results?filePath=" + rowsFile, null));
		assertEquals("403", download("/scan/sample-data?filePath=" + rowsFile, "not-the-key"));
		assertEquals("404", download("/webservice/queries/results?filePath=./data_analysis/none/output_10k.json", TestAgent.API_KEY));
		// only the result folders' files are served
		assertEquals("404", download("/webservice/queries/results?filePath=configuration.properties", TestAgent.API_KEY));
		assertEquals("404", download("/scan/sample-data?filePath=configuration.properties", TestAgent.API_KEY));
	}

	@Test
	void anEmptyResultHasNoRowsAndAFailingQueryEndsInItsError() throws Exception {
		String queryId = "q-" + UUID.randomUUID();
		JSONObject empty = ask(queryId, "select id, customer from orders where customer = 'none'", "");
		assertEquals("0", empty.get("total_records"));
		assertEquals("[]", CryptographicUtil.decrypt(Files.readString(Path.of("data_analysis", queryId, "output_10k.json"))));

		JSONObject failed = ask("q-" + UUID.randomUUID(), "select nope from orders", "");
		assertEquals(500L, failed.get("status_code"));
		assertTrue(String.valueOf(failed.get("error_message")).contains("column \"nope\" does not exist"));

		// a value with quotes is kept as it is, escaped once when written
		String quotedId = "q-" + UUID.randomUUID();
		ask(quotedId, "select 'say \\\"hi\\\"' as note", "");
		JSONArray rows = (JSONArray) new JSONParser().parse(CryptographicUtil.decrypt(Files.readString(Path.of("data_analysis", quotedId, "output_10k.json"))));
		assertEquals("say \"hi\"", ((JSONObject) rows.get(0)).get("note"));
	}

	@Test
	void aCloudAgentUploadsTheGzippedFilesAndSendsTheirKeys() throws Exception {
		FileUtil.setConfigurationProperty("is.cloud.saws", "true");
		try {
			String queryId = "q-" + UUID.randomUUID();
			JSONObject message = ask(queryId, "select id from orders where id = 2", ",\"s3_pre_signed_post_url\":"
					+ "{\"url\":\"https://localhost:9443/s3\",\"fields\":{\"key\":\"chat/" + queryId + "/${filename}\"}}");
			assertEquals("chat/" + queryId + "/output_10k.json.gz", message.get("sample_records_json"));
			assertEquals("chat/" + queryId + "/profile.json.gz", message.get("profile_json"));
			byte[] uploaded = Files.readAllBytes(TestAgent.CLOUD.resolve("out/s3/chat/" + queryId + "/output_10k.json.gz"));
			assertEquals("[{\"id\":\"2\"}]", new String(new GZIPInputStream(new ByteArrayInputStream(uploaded)).readAllBytes()));

			// an upload that fails is reported as a failure
			JSONObject failed = ask("q-" + UUID.randomUUID(), "select id from orders where id = 2", ",\"s3_pre_signed_post_url\":"
					+ "{\"url\":\"https://localhost:1/s3\",\"fields\":{\"key\":\"chat/${filename}\"}}");
			assertEquals(500L, failed.get("status_code"));
		} finally {
			FileUtil.setConfigurationProperty("is.cloud.saws", "false");
		}
	}
}
