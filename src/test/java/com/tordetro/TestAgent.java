package com.tordetro;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Starts the agent once for all tests, as its main does, in the tests' working directory, and calls it over HTTPS.
 */
public class TestAgent {

	// api.key holds the key the cloud issued, encrypted
	public static final String API_KEY = CryptographicUtil.encrypt("test-cloud-key");

	public static final String KEYSTORE = new File("../../keystore.p12").getAbsolutePath();

	public static final Path CLOUD = Path.of("cloud");

	private static HttpClient client;

	public static synchronized void start() throws Exception {
		if (client != null) {
			return;
		}
		EmbeddedJetty.KEYSTORE_PATH = KEYSTORE;
		// the stand-in's files, but for the sample scan and rule jobs, which tests queue themselves (queueJob)
		FileUtils.deleteDirectory(CLOUD.resolve("jobs").toFile());
		for (String name : new String[] { "users.properties", "downloads", "jobs/metadata", "jobs/api" }) {
			File source = new File("../../stubs", name);
			if (source.isDirectory()) {
				FileUtils.copyDirectory(source, CLOUD.resolve(name).toFile());
			} else {
				FileUtils.copyFile(source, CLOUD.resolve(name).toFile());
			}
		}
		startCloudStandIn();
		FileUtil.setDefaultConfigurations();
		FileUtil.setConfigurationProperty("api.key", API_KEY);
		FileUtil.setConfigurationProperty("enable.ssl.validation", "false");
		FileUtil.setConfigurationProperty("port", "18183");
		FileUtil.setConfigurationProperty("python.service.port", "18185");
		FileUtil.setConfigurationProperty("reboot.time", "none");
		FileUtil.setConfigurationProperty("s3.endpoint", "http://localhost:9444");
		EmbeddedJetty.startServer();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, EmbeddedJetty.KEYSTORE_PASS.toCharArray());
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		client = HttpClient.newBuilder().sslContext(sslContext).cookieHandler(new CookieManager()).build();
	}

	// The cloud stand-in as the README starts it, in a process of its own, its files in CLOUD
	private static void startCloudStandIn() throws Exception {
		String classpath = new File("../classes").getAbsolutePath() + File.pathSeparator + Files.readString(Path.of("../standin-classpath.txt")).trim();
		Process standIn = new ProcessBuilder("java", "-Dagent.url=https://localhost:18183", "-cp", classpath, "cloudstandin.CloudStandIn",
				CLOUD.toAbsolutePath().toString()).directory(new File("../..")).redirectErrorStream(true)
				.redirectOutput(new File("cloud-standin.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
		for (int attempt = 0; attempt < 600; attempt++) {
			try (java.net.Socket s3 = new java.net.Socket("localhost", 9444)) {
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the cloud stand-in did not start, see cloud-standin.out");
	}

	// The lines the stand-in recorded in out/<file> (requests.jsonl, websocket.jsonl), with / unescaped
	public static List<String> recorded(String file) throws Exception {
		Path path = CLOUD.resolve("out").resolve(file);
		return Files.exists(path) ? Files.readAllLines(path).stream().map(line -> line.replace("\\/", "/")).toList() : List.of();
	}

	// Waits up to two minutes (a poller runs every minute) for a line the stand-in records in out/<file> that contains every text
	public static String awaitRecorded(String file, String... texts) throws Exception {
		long deadline = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < deadline) {
			for (String line : recorded(file)) {
				if (java.util.Arrays.stream(texts).allMatch(line::contains)) {
					return line;
				}
			}
			Thread.sleep(300);
		}
		throw new AssertionError("nothing recorded in " + file + " with " + String.join(", ", texts));
	}

	// Queues a copy of the sample job stubs/jobs/<kind>/<sample>.json at the stand-in under a new id, its execution id
	// made unique; returns that execution id
	public static String queueJob(String kind, String sample, String... replacements) throws Exception {
		String id = "t" + sample + "-" + java.util.UUID.randomUUID().toString().substring(0, 8);
		String job = Files.readString(Path.of("../../stubs/jobs", kind, sample + ".json")).replace("exec-" + sample, "exec-" + id)
				.replace("sfn-token-" + sample, "sfn-token-" + id);
		for (int i = 0; i < replacements.length; i += 2) {
			job = job.replace(replacements[i], replacements[i + 1]);
		}
		Files.createDirectories(CLOUD.resolve("jobs").resolve(kind));
		Files.writeString(CLOUD.resolve("jobs").resolve(kind).resolve(id + ".json"), job);
		return "exec-" + id;
	}

	// The latest figure the monitor took of a /statusDetails series in use (jobs, dbConnections)
	public static long inUse(String series) throws Exception {
		Thread.sleep(400);
		JSONObject status = (JSONObject) new JSONParser().parse(text(request("/statusDetails")));
		List<?> data = (List<?>) ((JSONObject) status.get(series)).get("data");
		return ((Number) ((JSONObject) data.get(data.size() - 1)).get("used")).longValue();
	}

	public static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("https://localhost:" + EmbeddedJetty.HTTPS_PORT + path));
	}

	public static HttpRequest.Builder json(String path, String json) {
		return request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
	}

	public static HttpRequest.Builder form(String path, String form) {
		return request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
	}

	public static String text(HttpRequest.Builder request) throws Exception {
		return new String(send(request).body(), java.nio.charset.StandardCharsets.UTF_8);
	}

	public static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}
}
