package com.tordetro.websocket;

import com.tordetro.logger.CustomLogger;
import com.tordetro.services.ConfigPropertiesHelper;
import com.tordetro.util.FileUtil;
import com.tordetro.util.TLSHttpsRequestor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONObject;

/**
 * The agent's one websocket connection to the cloud (get.websocket.url, with the agent's x-api-key).
 */
public class ConnectionManager {

	private static final CustomLogger logger = CustomLogger.getLogger(ConnectionManager.class);

	private static final int MAX_ATTEMPTS = 3;

	private static final long TIMEOUT_SECONDS = 30;

	private static WebSocket webSocket;

	// Sends the message as one text frame; on failure reconnects and retries, then logs and drops it (false)
	public static synchronized boolean sendWebsocketMessageWithRetry(JSONObject message) {
		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
			try {
				if (webSocket == null || webSocket.isOutputClosed()) {
					webSocket = connect();
				}
				webSocket.sendText(message.toJSONString(), true).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				return true;
			} catch (Exception e) {
				logger.error("Websocket send failed (attempt " + attempt + " of " + MAX_ATTEMPTS + "): ", String.valueOf(e));
				if (webSocket != null) {
					webSocket.abort();
				}
				webSocket = null;
				try {
					Thread.sleep(attempt * 1000L);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		logger.error("Websocket message dropped: ", message.get("context"));
		return false;
	}

	private static WebSocket connect() throws Exception {
		HttpClient.Builder builder = HttpClient.newBuilder();
		if (!TLSHttpsRequestor.isSSLValidationEnabled()) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			} }, new SecureRandom());
			builder.sslContext(sslContext);
		}
		String url = ConfigPropertiesHelper.getResolvedUrl("get.websocket.url");
		return builder.build().newWebSocketBuilder().header("x-api-key", Objects.toString(FileUtil.getAPIkey(), ""))
				.buildAsync(URI.create(url), new WebSocket.Listener() {
				}).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}
}
