package com.tordetro.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileUploadControllerTest {

	private static Path folder;

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
		folder = Path.of("uploads", UUID.randomUUID().toString()).toAbsolutePath();
	}

	private static String upload(String fileName, byte[] content, String templateFilename) throws Exception {
		String boundary = "----saws" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"folder\"\r\n\r\n" + folder + "\r\n"
				+ (templateFilename == null ? "" : "--" + boundary + "\r\nContent-Disposition: form-data; name=\"templateFilename\"\r\n\r\n" + templateFilename + "\r\n")
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		body.write(fields.getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return TestAgent.text(TestAgent.request("/webservice/uploadFile").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	private static JSONArray list() throws Exception {
		return (JSONArray) new JSONParser().parse(TestAgent.text(TestAgent.request("/webservice/getAllFiles?directory="
				+ URLEncoder.encode(folder.toString(), StandardCharsets.UTF_8))));
	}

	private static String encoded(Path path) {
		return URLEncoder.encode(path.toString(), StandardCharsets.UTF_8);
	}

	@Test
	void uploadListDownloadAndDeleteAFile() throws Exception {
		assertEquals("report.xlsx", upload("report.xlsx", "sheet-bytes".getBytes(), "template.xlsx"));
		JSONObject listed = (JSONObject) list().get(0);
		assertEquals("report.xlsx", listed.get("fileName"));
		assertEquals(11L, listed.get("propFileSize"));
		assertEquals("{\"REPORT.XLSX\":\"template.xlsx\"}", Files.readString(folder.resolve("preservedExcel/dynamicFileTemplate.properties")).trim());

		Path file = folder.resolve("report.xlsx");
		Files.writeString(folder.resolve("report_temp.xlsx"), "pre-processed");
		assertEquals("pre-processed", TestAgent.text(TestAgent.request("/webservice/downloadFile?filePath=" + encoded(file))));
		Thread.sleep(500);
		assertFalse(Files.exists(folder.resolve("report_temp.xlsx")));
		assertEquals("sheet-bytes", TestAgent.text(TestAgent.request("/webservice/downloadFile?filePath=" + encoded(file))));

		// a file outside the agent's folder is neither served nor deleted
		Path outside = Path.of("../../README.md").toAbsolutePath().normalize();
		assertEquals("", TestAgent.text(TestAgent.request("/webservice/downloadFile?filePath=" + encoded(outside))));
		TestAgent.send(TestAgent.form("/webservice/deleteFile", "file=" + encoded(outside)));
		assertTrue(Files.exists(outside));

		TestAgent.send(TestAgent.form("/webservice/deleteFile", "file=" + encoded(file)));
		assertFalse(Files.exists(file));
		assertTrue(list().stream().noneMatch(entry -> "report.xlsx".equals(((JSONObject) entry).get("fileName"))));
	}

	@Test
	void aZipIsExtractedIntoTheFolder() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] { "data/one.csv", "two.csv" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		assertEquals("one.csv,two.csv", upload("bundle.zip", zip.toByteArray(), null));
		assertEquals("data/one.csv", Files.readString(folder.resolve("one.csv")));
		assertTrue(list().stream().anyMatch(entry -> "two.csv".equals(((JSONObject) entry).get("fileName"))));
	}

	@Test
	void preProcessJsonIsSavedPrettyAndReadBack() throws Exception {
		Files.createDirectories(folder);
		String location = "folderPath=" + encoded(folder) + "&fileName=rules.json";
		assertEquals("SUCCESS", TestAgent.text(TestAgent.form("/webservice/save-pre-process-json",
				location + "&preProcessJson=" + URLEncoder.encode("{\"sheet\":\"orders\"}", StandardCharsets.UTF_8))));
		assertEquals("{\n  \"sheet\": \"orders\"\n}", TestAgent.text(TestAgent.form("/webservice/pre-process-json", location)));

		// a folder outside the agent's folder is neither written nor read
		Path outside = Files.createTempDirectory("saws-outside");
		String elsewhere = "folderPath=" + encoded(outside) + "&fileName=rules.json";
		assertEquals("", TestAgent.text(TestAgent.form("/webservice/save-pre-process-json", elsewhere + "&preProcessJson=%7B%7D")));
		assertFalse(Files.exists(outside.resolve("rules.json")));
		Files.writeString(outside.resolve("rules.json"), "{}");
		assertEquals("", TestAgent.text(TestAgent.form("/webservice/pre-process-json", elsewhere)));
	}
}
