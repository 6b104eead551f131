/*
 * Stand-in for the Tordetro cloud, for running and testing the agent on one machine. The real cloud is a server that
 * commands other machines and is not rebuilt here: this one answers only the calls the agent makes, from the JSON job
 * files in <home>/jobs, and records what it receives under <home>/out:
 *   requests.jsonl   one line per HTTP request (method, path, query, x-api-key, body or form fields)
 *   websocket.jsonl  one line per websocket text frame
 *   s3/<key>         each file posted to the S3 pre-signed POST target (/s3), stored under its resolved key
 * The sign-in accepts the users of <home>/users.properties (e-mail address=password); /downloads/<name>.<ext> serves
 * the files of <home>/downloads/<name>, zipped. post.metadata_query.api answers with the query of
 * <home>/jobs/metadata/<source_type>.json: "schemas" when the connection names a db_name, else "databases".
 * /api/<name> answers with <home>/jobs/api/<name>.json (the REST and webhook targets of workflows), and
 * get.workflow_state.url.api with the workflow state last uploaded for the execution_id asked for.
 * The agent's S3 log sync goes to an S3 stand-in that it starts on the next port (s3proxy, a served package, keeping
 * the objects under <home>/out/s3-buckets); get.user.account.id answers with its bucket and keys.
 * It serves HTTPS on the port of base.url (polling-urls.properties) from the agent's keystore.p12.
 * Start: java -cp "target/classes:$(cat target/standin-classpath.txt)" cloudstandin.CloudStandIn [home, default stubs]
 */
package cloudstandin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tordetro.util.CryptographicUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.filesystem.reference.FilesystemConstants;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CloudStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static String KEYSTORE = "keystore.p12";
	public static final String S3_BUCKET = "saws-logs";
	private static final String S3_ACCESS_KEY = "stand-in-access";
	private static final String S3_SECRET_KEY = "stand-in-secret";
	public static final String KEYSTORE_PASS = "changeit";

	private final Path home;
	private final Path out;
	private final Properties urls = new Properties();
	private final Set<String> handedOut = ConcurrentHashMap.newKeySet();

	public CloudStandIn(Path home) throws IOException {
		this.home = home;
		this.out = home.resolve("out");
		Files.createDirectories(out.resolve("s3"));
		try (InputStream in = CloudStandIn.class.getClassLoader().getResourceAsStream("polling-urls.properties")) {
			urls.load(in);
		}
	}

	public static void main(String[] args) throws Exception {
		start(Path.of(args.length > 0 ? args[0] : "stubs")).join();
	}

	public static Server start(Path home) throws Exception {
		CloudStandIn standIn = new CloudStandIn(home);
		URI base = URI.create(standIn.urls.getProperty("base.url"));
		Server server = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(new File(KEYSTORE).getAbsolutePath());
		ssl.setKeyStorePassword(KEYSTORE_PASS);
		HttpConfiguration https = new HttpConfiguration();
		https.addCustomizer(new SecureRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
				new HttpConnectionFactory(https));
		connector.setHost(base.getHost());
		connector.setPort(base.getPort());
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.getPolicy().setMaxTextMessageSize(1 << 20);
				factory.setCreator((request, response) -> standIn.new Frames());
			}
		}), URI.create(standIn.urls.getProperty("get.websocket.url")).getPath());
		context.addServlet(new ServletHolder(standIn), "/*");
		server.setHandler(context);
		server.start();
		standIn.startS3(base);
		return server;
	}

	// The S3 stand-in (s3proxy on a folder) on the port after base.url's, with the bucket of the agent's logs
	private void startS3(URI base) throws Exception {
		Properties store = new Properties();
		store.setProperty(FilesystemConstants.PROPERTY_BASEDIR, out.resolve("s3-buckets").toAbsolutePath().toString());
		BlobStore blobStore = ContextBuilder.newBuilder("filesystem").overrides(store).build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, S3_BUCKET);
		S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://" + base.getHost() + ":" + (base.getPort() + 1)))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, S3_ACCESS_KEY, S3_SECRET_KEY).build().start();
	}

	// Where the agent's logs go (get.user.account.id): the S3 stand-in's bucket, its keys encrypted
	@SuppressWarnings("unchecked")
	private String sawsAddress() {
		JSONObject address = new JSONObject();
		address.put("s3AccessKey", CryptographicUtil.encrypt(S3_ACCESS_KEY));
		address.put("s3SecretKey", CryptographicUtil.encrypt(S3_SECRET_KEY));
		address.put("bucketName", S3_BUCKET);
		address.put("sawsLogFolder", "saws-logs");
		address.put("accountId", "account-1");
		address.put("sawsName", "saws-1");
		return address.toJSONString();
	}

	@WebSocket
	public class Frames {
		@OnWebSocketMessage
		public void onText(String text) throws IOException {
			append("websocket.jsonl", text.replace("\n", "\\n"));
		}
	}

	private synchronized void append(String file, String line) throws IOException {
		Files.writeString(out.resolve(file), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject record = new JSONObject();
		record.put("method", request.getMethod());
		record.put("path", request.getRequestURI());
		record.put("query", request.getQueryString());
		record.put("x-api-key", request.getHeader("x-api-key"));
		Object answer;
		int status = 200;
		try {
			if (request.getRequestURI().startsWith("/downloads/")) {
				answer = zipOf(home.resolve(request.getRequestURI().substring(1).replaceAll("\\.\\w+$", "")));
			} else if (ServletFileUpload.isMultipartContent(request)) {
				record.put("fields", storeUpload(request));
				status = 204;
				answer = "";
			} else {
				String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				record.put("body", body.isEmpty() ? request.getParameterMap().isEmpty() ? "" : parameters(request) : body);
				answer = answer(request.getRequestURI(), request.getParameter("execution_id"), body);
				if (answer == null) {
					status = 404;
					answer = "{\"error\":\"not served by the stand-in\"}";
				}
			}
		} catch (Exception e) {
			status = 500;
			answer = "{\"error\":" + JSONObject.escape(String.valueOf(e)) + "}";
		}
		append("requests.jsonl", record.toJSONString());
		response.setStatus(status);
		response.setContentType(answer instanceof byte[] ? "application/octet-stream" : "application/json");
		response.getOutputStream().write(answer instanceof byte[] ? (byte[]) answer : ((String) answer).getBytes(StandardCharsets.UTF_8));
	}

	// The downloads (the agent's new build, the CData drivers): the files of the folder downloads/<name>, zipped
	private byte[] zipOf(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); var files = Files.list(folder)) {
			for (Path file : files.sorted().toList()) {
				zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
				zip.write(Files.readAllBytes(file));
			}
		}
		return bytes.toByteArray();
	}

	// The cloud's sign-in: the encrypted e-mail address and password against the users of users.properties
	private String signIn(String body) throws IOException {
		Map<String, String> form = new TreeMap<>();
		URLEncodedUtils.parse(body, StandardCharsets.UTF_8).forEach(pair -> form.put(pair.getName(), pair.getValue()));
		Properties users = new Properties();
		try (InputStream in = Files.newInputStream(home.resolve("users.properties"))) {
			users.load(in);
		}
		String password = CryptographicUtil.decrypt(form.get("password"));
		String expected = users.getProperty(String.valueOf(CryptographicUtil.decrypt(form.get("emailAddress"))).toLowerCase());
		return expected != null && expected.equals(password) ? "SUCCESS" : "FAILED";
	}

	private String parameters(HttpServletRequest request) {
		Map<String, String> parameters = new TreeMap<>();
		request.getParameterMap().forEach((name, values) -> parameters.put(name, String.join(",", values)));
		return JSONObject.toJSONString(parameters);
	}

	// The S3 pre-signed POST target: form fields first, then the file, stored under fields.key with ${filename}
	@SuppressWarnings("unchecked")
	private JSONObject storeUpload(HttpServletRequest request) throws Exception {
		JSONObject fields = new JSONObject();
		FileItem file = null;
		for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
			if (item.isFormField()) {
				fields.put(item.getFieldName(), item.getString("UTF-8"));
			} else {
				file = item;
			}
		}
		String key = String.valueOf(fields.get("key")).replace("${filename}", file.getName());
		Path target = out.resolve("s3").resolve(key).normalize();
		if (!target.startsWith(out.resolve("s3"))) {
			throw new IOException("key outside the store: " + key);
		}
		Files.createDirectories(target.getParent());
		Files.write(target, file.get());
		fields.put("stored_key", key);
		return fields;
	}

	private Matcher match(String key, String path) {
		String url = urls.getProperty(key);
		if (url == null) {
			return null;
		}
		String template = URI.create(url.replace("${base.url}", "").replaceAll("\\{\\w+\\}", "ID")).getPath();
		Matcher matcher = Pattern.compile(Pattern.quote(template).replace("ID", "\\E([^/]+)\\Q")).matcher(path);
		return matcher.matches() ? matcher : null;
	}

	private String answer(String path, String query, String body) throws Exception {
		Matcher matcher;
		if (match("get.job.ids.api", path) != null) {
			return String.join(",", newJobs("scan"));
		} else if (match("start.scan.job.api", path) != null) {
			return job("scan", String.valueOf(((JSONObject) new JSONParser().parse(body)).get("job_id")));
		} else if (match("get.ready_to_execute.jobs.ids.api", path) != null) {
			JSONArray ids = new JSONArray();
			ids.addAll(newJobs("rules"));
			return "{\"job_ids\":" + ids.toJSONString() + "}";
		} else if ((matcher = match("execute.job.api", path)) != null) {
			String jobId = matcher.group(1);
			String job = job("rules", jobId);
			new Thread(() -> postToAgent(jobId, job)).start();
			return "{}";
		} else if (match("post.metadata_query.api", path) != null) {
			return metadataQuery((JSONObject) new JSONParser().parse(body));
		} else if (match("get.workflow_state.url.api", path) != null) {
			return workflowState(query);
		} else if (path.startsWith("/api/")) {
			Path answer = home.resolve("jobs").resolve(path.substring(1) + ".json").normalize();
			return answer.startsWith(home.resolve("jobs/api")) && Files.exists(answer) ? Files.readString(answer) : null;
		} else if (match("get.user.account.id", path) != null) {
			return sawsAddress();
		} else if (match("update.saws.live.flag", path) != null) {
			return "SUCCESS";
		} else if (match("saws.login.url", path) != null) {
			return signIn(body);
		} else if (match("return.control.to.sfn.api", path) != null || match("check.execution.status.api", path) != null) {
			return "{}";
		}
		return null;
	}

	// The listing query for the source type, from jobs/metadata/<source_type>.json: the schemas of the database the
	// connection names (db_name), else its databases
	@SuppressWarnings("unchecked")
	private String metadataQuery(JSONObject connection) throws Exception {
		JSONObject queries = (JSONObject) new JSONParser().parse(job("metadata", String.valueOf(connection.get("source_type"))));
		JSONObject target = new JSONObject();
		target.put("TARGET_QUERY", queries.get(connection.get("db_name") == null ? "databases" : "schemas"));
		JSONArray answer = new JSONArray();
		answer.add(target);
		return answer.toJSONString();
	}

	// The last workflow state (workflow_state.json) uploaded for the execution
	private String workflowState(String executionId) throws Exception {
		try (var files = Files.walk(out.resolve("s3"))) {
			for (Path file : files.filter(p -> p.endsWith("workflow_state.json")).toList()) {
				String state = Files.readString(file);
				JSONObject store = (JSONObject) ((JSONObject) new JSONParser().parse(state)).get("workflow_data_store");
				if (store != null && executionId.equals(((JSONObject) store.get("context")).get("execution_id"))) {
					return state;
				}
			}
		}
		return null;
	}

	// ids of the job files in jobs/<kind>/ not handed out yet
	private java.util.List<String> newJobs(String kind) throws IOException {
		Path folder = home.resolve("jobs").resolve(kind);
		if (!Files.isDirectory(folder)) {
			return java.util.List.of();
		}
		try (var files = Files.list(folder)) {
			return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json")).map(n -> n.substring(0, n.length() - 5))
					.filter(id -> handedOut.add(kind + "/" + id)).sorted().toList();
		}
	}

	private String job(String kind, String jobId) throws IOException {
		return Files.readString(home.resolve("jobs").resolve(kind).resolve(jobId + ".json"));
	}

	// As the cloud does once a rule job is started: post its payload to the agent
	private void postToAgent(String jobId, String job) {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) {
				keyStore.load(in, KEYSTORE_PASS.toCharArray());
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trust.getTrustManagers(), null);
			String agent = System.getProperty("agent.url", "https://localhost:8183");
			HttpResponse<String> response = HttpClient.newBuilder().sslContext(sslContext).build().send(
					HttpRequest.newBuilder(URI.create(agent + "/webservice/jobs/" + jobId + "/execute"))
							.header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"JSON\",\"message\":" + job + "}")).build(),
					HttpResponse.BodyHandlers.ofString());
			append("agent-calls.jsonl", "{\"job_id\":\"" + jobId + "\",\"status\":" + response.statusCode() + "}");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
