package com.tordetro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tordetro.util.CryptographicUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentStartTest {

	@BeforeAll
	static void startAgent() throws Exception {
		TestAgent.start();
	}

	@Test
	void resultsDownloadNeedsTheKeyAndReturnsDecryptedGzippedRows() throws Exception {
		String rows = "[{\"id\":\"1\",\"name\":\"acme\"}]";
		Path file = Files.createDirectories(Path.of("data_analysis", "start")).resolve("output_10k.json");
		Files.writeString(file, CryptographicUtil.encrypt(rows));
		String path = "/webservice/queries/results?filePath=" + file;

		assertEquals(403, TestAgent.send(TestAgent.request(path)).statusCode());
		String wrongKey = Base64.getEncoder().encodeToString("wrong".getBytes());
		assertEquals(403, TestAgent.send(TestAgent.request(path).header("x-api-key", wrongKey)).statusCode());

		String key = Base64.getEncoder().encodeToString(TestAgent.API_KEY.getBytes());
		var response = TestAgent.send(TestAgent.request(path).header("x-api-key", key));
		assertEquals(200, response.statusCode());
		assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(""));
		byte[] body = new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes();
		assertEquals(rows, new String(body, StandardCharsets.UTF_8));
	}
}
