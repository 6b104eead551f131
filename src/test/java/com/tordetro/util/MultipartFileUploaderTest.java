package com.tordetro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tordetro.TestAgent;
import com.tordetro.logger.LogFormat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class MultipartFileUploaderTest {

	private static JSONObject preSignedPost(String key) throws Exception {
		return (JSONObject) new JSONParser().parse("{\"url\":\"https://localhost:9443/s3\",\"fields\":{\"key\":\"" + key
				+ "\",\"policy\":\"p\",\"x-amz-signature\":\"s\"}}");
	}

	@Test
	void storesTheFileUnderTheResolvedKeyAndReturnsIt() throws Exception {
		TestAgent.start();
		Path file = Files.createDirectories(Path.of("uploads")).resolve("result.json");
		Files.writeString(file, "{\"rows\":3}");

		String key = MultipartFileUploader.uploadFileToS3(file.toString(), preSignedPost("exec-9/out/${filename}"), new LogFormat());

		assertEquals("exec-9/out/result.json", key);
		assertEquals("{\"rows\":3}", Files.readString(TestAgent.CLOUD.resolve("out/s3/exec-9/out/result.json")));
		assertNull(MultipartFileUploader.uploadFileToS3(file.toString(), preSignedPost("../../${filename}"), new LogFormat()));
	}
}
