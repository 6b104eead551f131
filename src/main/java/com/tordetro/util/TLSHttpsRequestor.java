/*
 * Static helpers that send HTTP GET and POST requests with Apache HttpClient, plus one
 * presigned-URL download through HttpURLConnection, and return a body, a status code or an
 * HttpResponseData. Every HttpClient-based method reads its timeout from a FileUtil property and
 * builds a fresh client through getHttpClient. It then adds query parameters, form pairs or a raw
 * JSON body and headers, executes once, and closes the client in a finally block. getHttpClient
 * and downloadWithPresignedUrl check isSSLValidationEnabled on every call to choose between
 * default certificate checking and accepting any certificate and host name. Most failures are
 * caught inside each method and turned into null, a fixed status code or an error result, and the
 * executeGet methods and executeGetWorkflow also send a failure email.
 */
package com.tordetro.util;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;
import com.tordetro.services.SawsUpgradeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;

/**
 * Holds no instance state. Every member is static and each call builds and closes its own client,
 * so calls from several threads share no mutable field of this class.
 */
public class TLSHttpsRequestor {
	private static final CustomLogger logger = CustomLogger.getLogger(TLSHttpsRequestor.class);

	/**
	 * Passes preserveFormatting as false, so all lines are joined with no separator: a body "a\nb"
	 * comes back as "ab".
	 */
	public static String  downloadWithPresignedUrl(String preSignedUrl) {
		return downloadWithPresignedUrl(preSignedUrl,false);
	}
	/**
	 * Downloads a file from the specified pre-signed URL.
	 *
	 * @param preSignedUrl      The pre-signed URL of the file to download.
	 * @param preserveFormatting If true, preserves the original line breaks and formatting.
	 *                          If false, removes all line breaks.
	 * @return The content of the downloaded file as a string, or null if an error occurs.
	 */
	public static String  downloadWithPresignedUrl(String preSignedUrl,boolean preserveFormatting) {
		
		// Stays null unless a 200 response is read to the end, so null means any other response
		// code or any exception.
		String fileString=null;
		try {
		// Initialize the URL and HTTP connection
		URL url = new URL(preSignedUrl);
		// For an https URL this yields an HttpsURLConnection, which is what lets the next check
		// change SSL settings for this connection alone. An http URL skips that step.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Disable SSL validation if needed, for this connection only
			if (!isSSLValidationEnabled() && connection instanceof HttpsURLConnection){
				disableSSLValidation((HttpsURLConnection) connection);
			}
		connection.setRequestMethod("GET");

		// Check the response code
		int responseCode = connection.getResponseCode();
		// Only exactly 200 counts as success. A 204 or 206, for example, takes the error branch
		// and the method returns null.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Read the input stream and build the content
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				StringBuilder response = new StringBuilder();
				String line;
				// readLine drops \n, \r and \r\n. When formatting is kept, \n is appended after
				// every line, including the last, so "x\r\ny" becomes "x\ny\n"; without formatting
				// it becomes "xy".
				while ((line = reader.readLine()) != null) {
                    response.append(line);
                    if (preserveFormatting) {
                        response.append("\n");
                    }
				}
				// Keep the file content as a string
				fileString=response.toString();
			}
		} else {
			// Goes to standard error rather than the logger, and the method then returns null.
			System.err.println("Failed to download file. Response code: " + responseCode);
		}
		} catch (Exception e) {
			// Any exception, such as a malformed URL or an I/O failure, is logged here and the
			// method returns null instead of throwing.
			logger.error("Error while downloading file with Presigned Url. Error :",e.getMessage());
			e.printStackTrace();
		}

		return fileString;
	}

	/**
	 * Downloads the GET response for url plus query parameters into the file at
	 * SawsUpgradeService.TEMP_SAWS_FILE and returns "SUCCESS". Any other status, or any exception
	 * inside the try, gives null. Names and values are paired by index, so parametersName needs at
	 * least as many entries as parameterValues.
	 */
	public static String downloadFile(String url, Object[] parameterValues, Object[] parametersName) {

		logger.info("Get request to........." + url);

		// getHttpClient() leaves SSL validation out when it is disabled
		HttpGet httpGet = new HttpGet(url);
		// Parsed before the try block, so a non-numeric request.timeout.get value throws to the
		// caller instead of returning null. The default of 1800000 ms is 30 minutes.
		Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
		if (requestTimeout != null) {
			httpGet.setConfig(getRequestConfig(requestTimeout));
		}
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		CloseableHttpClient client = null;

		try {

			// Pairs names and values by index: names [a, b] with values [1, 2] append a=1&b=2 to
			// any query already in url. A null array or a shorter name array throws here; the
			// catch handles it and the method returns null.
			for (int i = 1; i <= parameterValues.length; i++) {
				parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
			}

			URI uri = new URIBuilder(httpGet.getURI()).addParameters(parameters).build();

			httpGet.setURI(uri);

			// Each call gets a new client and connection pool, which the finally block closes, so
			// no connection is reused between calls.
			client = getHttpClient();

			HttpResponse resp = client.execute(httpGet);

			int statusCode = resp.getStatusLine().getStatusCode();

			HttpEntity entity = null;

			
			long dataLength = 0;
			double percentage = 0.0;

			// Accepts codes 200 through 300 inclusive. Any other code skips the write and falls
			// through to return null.
			if (statusCode >= 200 && statusCode <= 300) {
				entity = resp.getEntity();
				InputStream is = entity.getContent();
				dataLength = entity.getContentLength();
				// FileOutputStream truncates an existing file, so each successful download
				// replaces the previous contents.
				File file = new File(SawsUpgradeService.TEMP_SAWS_FILE);
				FileOutputStream fos = new FileOutputStream(file);

				percentage = 1;
				int read = 0;
				// Copies in 32 KB chunks until read returns -1 at the end of the stream, so the
				// download is never held in memory as a whole.
				byte[] buffer = new byte[32768];
				while ((read = is.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}

				fos.close();
				is.close();
				// The finally block still runs after this return and closes the client.
				return "SUCCESS";
			}

		} catch (Exception e) {
			logger.error("Exception:", e);
			e.printStackTrace();
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a status outside 200 to 300 or after a caught exception.
		return null;
	}

	/**
	 * Divides percentage by dataLength and multiplies by 100, so 512 of 2048 gives 25.0. Because
	 * this is double division, a zero dataLength yields Infinity, or NaN when both are zero,
	 * rather than an exception.
	 */
	private static Double getPercentage(Long dataLength, Long percentage) {
		Double perc = (percentage.doubleValue() / dataLength.doubleValue()) * 100;
		return perc;
	}

	/**
	 * Prints the whole-number percentage only when the digits after the decimal point parse to
	 * zero. For example, 25.0 prints "25%" and 25.5 prints nothing.
	 */
	private static void printAbsolutePercentage(Double percentage) {
		String s = String.valueOf(percentage);
		String decimalPart = s.substring(s.indexOf(".") + 1, s.length());
		Double valueDouble = Double.parseDouble(decimalPart);

		if (valueDouble == 0) {
			System.out.println(percentage.intValue() + "%");
		}
	}

	/**
	 * Returns the response body for any status except 500, which returns the literal "error". On
	 * an exception it sends the failure email and returns null, unless the body had already been
	 * read. Headers are added only when headerValue is non-null, and headerName must then be at
	 * least as long.
	 */
	public static String executeGet(String url, Object[] parameterValues, Object[] parametersName, Object[] headerName, Object[] headerValue) {

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		String responseString = null;
		CloseableHttpClient client = null;

		try {

			client = getHttpClient();
			HttpGet httpget = new HttpGet(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
			if (requestTimeout != null) {
				httpget.setConfig(getRequestConfig(requestTimeout));
			}
			logger.info("polling ........." + httpget.getURI());

			// Names and values are paired by index, and parameterValues must not be null. A null
			// array or a shorter parametersName throws, and the catch block handles it.
			for (int i = 1; i <= parameterValues.length; i++) {
				parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
			}

			URI uri = new URIBuilder(httpget.getURI()).addParameters(parameters).build();

			httpget.setURI(uri);
			if (headerValue != null) {
				for (int i = 0; i < headerValue.length; i++) {
					// setHeader replaces an earlier header with the same name, so for duplicate
					// names the last value wins. String.valueOf turns a null value into the text
					// "null".
					httpget.setHeader(String.valueOf(headerName[i]), String.valueOf(headerValue[i]));
				}
			}

			HttpResponse resp = client.execute(httpget);

			HttpEntity entity = resp.getEntity();

			// Loading String from Entity:
			responseString = EntityUtils.toString(entity, "UTF-8");

			StatusLine status = resp.getStatusLine();

			logger.info(" Status code ---- " + status.getStatusCode());
			logger.info("Request Complete .........");
			if (status.getStatusCode() != 500) {
				return responseString;
			}
			return "error";
		} catch (Exception exp) {
			// Runs before logging. sendErrorEmail handles its own failures, so the email attempt
			// cannot throw out of this catch block.
			sendErrorEmail(exp.getMessage(), url);
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return responseString;
	}

	/**
	 * Sends a GET with an optional x-api-key header and returns only the status code, not the
	 * body. Any exception sends the failure email and yields 500, the same value a real 500
	 * response gives.
	 */
	public static int executeGet(String url, String API_KEY) {
		// Prints **** when the key is non-empty and otherwise the null or empty value itself, so a
		// real key's text does not reach standard output.
		System.out.println(" API_KEY" + (Util.isNotNullOrEmpty(API_KEY) ? "****" : API_KEY));
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		String responseString = null;
		CloseableHttpClient client = null;

		try {

			client = getHttpClient();
			HttpGet httpget = new HttpGet(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
			if (requestTimeout != null) {
				httpget.setConfig(getRequestConfig(requestTimeout));
			}
			logger.info("polling ........." + httpget.getURI());

			// The parameter list is never filled in this method, so the rebuilt URI adds no query
			// parameters to url.
			URI uri = new URIBuilder(httpget.getURI()).addParameters(parameters).build();
			httpget.setURI(uri);

			if (Util.isNotNullOrEmpty(API_KEY)) {
				httpget.setHeader("x-api-key", API_KEY);
			}

			HttpResponse resp = client.execute(httpget);

			HttpEntity entity = resp.getEntity();

			// Loading String from Entity:
			responseString = EntityUtils.toString(entity, "UTF-8");

			StatusLine status = resp.getStatusLine();

			logger.info(" Status code ---- " + status.getStatusCode());
			logger.info("Request Complete .........");

			return status.getStatusCode();
		} catch (Exception exp) {
			sendErrorEmail(exp.getMessage(), url);
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return 500;
	}

	/**
	 * Delegates with a null key, so the four-argument form sends no x-api-key header.
	 */
	public static String executeGet(String url, Object[] parameterValues, Object[] parametersName) {
		return executeGet(url, parameterValues, parametersName, null);
	}

	/**
	 * Follows the same contract as the header-array GET: the body for any status but 500, "error"
	 * for 500, and null on an exception unless the body was already read. The only header it can
	 * add is x-api-key, and only when API_KEY passes Util.isNotNullOrEmpty.
	 */
	public static String executeGet(String url, Object[] parameterValues, Object[] parametersName, String API_KEY) {

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		String responseString = null;
		CloseableHttpClient client = null;

		try {

			client = getHttpClient();
			HttpGet httpget = new HttpGet(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
			if (requestTimeout != null) {
				httpget.setConfig(getRequestConfig(requestTimeout));
			}
			logger.info("polling ........." + httpget.getURI());
			System.out.println("polling ........." + httpget.getURI());

			for (int i = 1; i <= parameterValues.length; i++) {
				parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
			}

			URI uri = new URIBuilder(httpget.getURI()).addParameters(parameters).build();
			httpget.setURI(uri);

			if (Util.isNotNullOrEmpty(API_KEY)) {
				httpget.setHeader("x-api-key", API_KEY);
			}

			HttpResponse resp = client.execute(httpget);

			HttpEntity entity = resp.getEntity();

			// Loading String from Entity:
			responseString = EntityUtils.toString(entity, "UTF-8");

			StatusLine status = resp.getStatusLine();

			logger.info(" Status code ---- " + status.getStatusCode());
			System.out.println(" Status code ---- " + status.getStatusCode());
			logger.info("Request Complete .........");

			if (status.getStatusCode() != 500) {
				return responseString;
			}
			return "error";
		} catch (Exception exp) {
			sendErrorEmail(exp.getMessage(), url);
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return responseString;
	}

	/**
	 * Uses one value, in milliseconds, for three limits: the connect timeout, the wait to lease a
	 * pooled connection, and the socket read timeout. With the callers' default of 1800000, each
	 * limit is 30 minutes.
	 */
	public static RequestConfig getRequestConfig(int requestTimeout) {
		return RequestConfig.custom().setConnectTimeout(requestTimeout).setConnectionRequestTimeout(requestTimeout)
				.setSocketTimeout(requestTimeout).build();
	}

	/**
	 * Delegates to AWSSimpleEmailServiceUtil and logs any exception it throws, so callers inside
	 * catch blocks never get a second exception from reporting the first. The executeGet methods
	 * and executeGetWorkflow call it; the POST methods do not.
	 */
	public static void sendErrorEmail(String exp, String url) {
		try {
			AWSSimpleEmailServiceUtil.sendCommunicationFailureEmail(exp, url);
		} catch (Exception e) {
			logger.error("Exception:", e);
			e.printStackTrace();
		}
	}

	/**
	 * Posts the pairs as a UTF-8 form body and returns the response body only for 2xx codes; other
	 * codes and exceptions give null. parametersName must be at least as long as parameterValues.
	 */
	public static String executePost(String url, List<String> parameterValues, List<String> parametersName) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info("Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();

			HttpPost httpPost = new HttpPost(url);
			// POST methods read request.timeout.post, while GET methods read request.timeout.get;
			// both default to 1800000 ms.
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			for (int i = 1; i <= parameterValues.size(); i++) {
				postParameters.add(new BasicNameValuePair(parametersName.get(i - 1), parameterValues.get(i - 1)));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			// The entity above carries form-encoded text such as k=v, and this header labels the
			// request application/json.
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();

			logger.info(" Status code ---- " + status.getStatusCode());

			// Only codes 200 to 299 read the body. For a 3xx, 4xx or 5xx the body is left unread
			// and null is returned.
			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * A null headersValue or parametersValue simply skips that loop, and the name lists must be at
	 * least as long as their value lists. No Content-type header is set here, so the form entity's
	 * own content type is sent.
	 */
	public static String executePost(String url, List<String> headersName, List<String> headersValue, List<String> parametersName, List<String> parametersValue) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info("Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();

			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			if (headersValue != null) {
				for (int i = 0; i < headersValue.size(); i++) {
					httpPost.setHeader(headersName.get(i), headersValue.get(i));
				}
			}

			if (parametersValue != null) {
				for (int i = 0; i < parametersValue.size(); i++) {
					postParameters.add(new BasicNameValuePair(parametersName.get(i), parametersValue.get(i)));
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();

			logger.info(" Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Same form post as the two-list variant, but it also sets x-api-key to API_KEY without
	 * checking the value. Returns the body for 2xx codes and null otherwise.
	 */
	public static String executePost(String url, List<String> parameterValues, List<String> parametersName, String API_KEY) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info("Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			for (int i = 1; i <= parameterValues.size(); i++) {
				postParameters.add(new BasicNameValuePair(parametersName.get(i - 1), parameterValues.get(i - 1)));
			}

			httpPost.setHeader("x-api-key", API_KEY);
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();

			System.out.println(" Status code ---- " + status.getStatusCode());

			logger.info(" Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Sends the same request as the API-key form post but returns the status code instead of the
	 * body. sc starts at 400, so a failure to build or execute the request returns 400, the same
	 * value a real 400 response gives.
	 */
	public static int executePostAndGetStatusCode(String url, List<String> parameterValues, List<String> parametersName, String API_KEY) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;
		int sc = 400;
		logger.info("Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			for (int i = 1; i <= parameterValues.size(); i++) {
				postParameters.add(new BasicNameValuePair(parametersName.get(i - 1), parameterValues.get(i - 1)));
			}

			httpPost.setHeader("x-api-key", API_KEY);
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();

			System.out.println(" Status code ---- " + status.getStatusCode());

			logger.info(" Status code ---- " + status.getStatusCode());

			// Assigned only after execute returns, so any failure before this point keeps the
			// default of 400.
			sc = status.getStatusCode();

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} catch (Throwable e) {
			// errors are swallowed; the last known status code is returned
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sc;
	}

	/**
	 * Sends params as the raw body with x-api-key, access-key and secret-key headers, and returns
	 * the body for 2xx codes, else null. logHeader must be non-null, because getFormattedLog is
	 * called before the try block and a null would throw to the caller.
	 */
	public static String executePost(String url, String params, String API_KEY, String accessKey, String secretkey,
			LogFormat logHeader) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info(logHeader.getFormattedLog(), "Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			// StringEntity(String) can throw UnsupportedEncodingException, which the catch below
			// handles. The Content-type header set afterwards labels the body application/json.
			StringEntity re = new StringEntity(params);

			httpPost.setHeader("x-api-key", API_KEY);
			httpPost.setHeader("access-key", accessKey);
			httpPost.setHeader("secret-key", secretkey);

			httpPost.setEntity(re);
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();

			System.out.println(" Status code ---- " + status.getStatusCode());

			logger.info(logHeader.getFormattedLog(), " Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error(logHeader.getFormattedLog(), "Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Same raw-body post, sending x-api-key and a fixed Authorization value of "default". Here a
	 * null logHeader is allowed, and an empty prefix is logged instead.
	 */
	public static String executePost(String url, String params, String API_KEY, LogFormat logHeader) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info(logHeader == null ? "" : logHeader.getFormattedLog(), "Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			StringEntity re = new StringEntity(params);

			httpPost.setHeader("x-api-key", API_KEY);
			httpPost.setHeader("Authorization", "default");

			httpPost.setEntity(re);
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();

			logger.info(logHeader == null ? "" : logHeader.getFormattedLog(), " Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error(logHeader == null ? "" : logHeader.getFormattedLog(), "Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Posts params as a raw body labelled application/json with the x-api-key header. Returns the
	 * 2xx body, which is also logged at debug level, and null for any other code or an exception.
	 */
	public static String postJsonData(String url, String params, String API_KEY, String accessKey, String secretkey) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info("Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			StringEntity re = new StringEntity(params);

			httpPost.setHeader("x-api-key", API_KEY);

			httpPost.setEntity(re);
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();
			logger.info(" Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
				logger.debug(responseString);
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Raw JSON post with only the x-api-key header. Returns the 2xx body, logged at debug level,
	 * and otherwise null.
	 */
	public static String postJsonData(String url, String params, String API_KEY) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info("Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			StringEntity re = new StringEntity(params);

			httpPost.setHeader("x-api-key", API_KEY);

			httpPost.setEntity(re);
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();
			logger.info(" Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
				logger.debug(responseString);
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Wraps jobId in a JSONObject, so jobId "42" is sent as {"job_id":"42"}, with x-api-key and an
	 * application/json Content-type. Returns the 2xx body, else null.
	 */
	public static String executePostScanSource(String url, String jobId, String API_KEY) {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		String responseString = null;

		logger.info("Post request to........." + url);
		System.out.println("JobId: " + jobId + "\n  URL: " + url + " \n key "
				+ (Util.isNotNullOrEmpty(API_KEY) ? "****" : API_KEY));

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			JSONObject postPayLoad = new JSONObject();

			postPayLoad.put("job_id", jobId);

			StringEntity re = new StringEntity(postPayLoad.toString());

			httpPost.setHeader("x-api-key", API_KEY);

			httpPost.setEntity(re);
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();
			logger.info(" Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
			System.out.println("exception:" + exp.getMessage());
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Posts payload as application/json in UTF-8 with caller-supplied headers and returns the 2xx
	 * body or null. A null headerValues sends no extra headers; otherwise headerName must be at
	 * least as long.
	 */
	public static String executePost(String url, String payload, Object[] headerName, Object[] headerValues) {

		String responseString = null;

		System.out.println("Post request to........." + url);

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			if (headerValues != null) {
				for (int i = 0; i < headerValues.length; i++) {
					httpPost.setHeader(String.valueOf(headerName[i]), String.valueOf(headerValues[i]));
				}
			}
			httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

			HttpResponse resp = client.execute(httpPost);

			HttpEntity entity = resp.getEntity();

			StatusLine status = resp.getStatusLine();

			logger.info(" Status code ---- " + status.getStatusCode());

			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			logger.error("Exception: ", exp);
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}

	/**
	 * Reads enable.ssl.validation on every call, defaulting to "true". Boolean.parseBoolean
	 * returns true only for "true" in any letter case, so "yes", "1" or a misspelling turns
	 * validation off.
	 */
	public static boolean isSSLValidationEnabled() {
		String enableSSLValidation = FileUtil.getPropertyWithDefault("enable.ssl.validation", "true");
		boolean enableSSLValidationBool = Boolean.parseBoolean(enableSSLValidation);
		logger.info("enable.ssl.validation = ", enableSSLValidation);
		return enableSSLValidationBool;
	}

	/**
	 * Returns status and body as HttpResponseData for every status code and leaves interpretation
	 * to the caller. On an exception it sends the failure email and returns status 500 with the
	 * exception message as the body.
	 */
	public static HttpResponseData executeGetWorkflow(String url, Object[] parameterValues, Object[] parametersName, Object[] headerName, Object[] headerValues) {

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		HttpResponseData response = null;
		CloseableHttpClient client = null;

		try {

			client = getHttpClient();
			HttpGet httpget = new HttpGet(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
			if (requestTimeout != null) {
				httpget.setConfig(getRequestConfig(requestTimeout));
			}
			logger.info("polling ........." + httpget.getURI());

			for (int i = 1; i <= parameterValues.length; i++) {
				parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
			}

			URI uri = new URIBuilder(httpget.getURI()).addParameters(parameters).build();

			httpget.setURI(uri);

			if (headerValues != null) {
				for (int i = 0; i < headerValues.length; i++) {
					httpget.setHeader(String.valueOf(headerName[i]), String.valueOf(headerValues[i]));
				}
			}

			HttpResponse resp = client.execute(httpget);
			HttpEntity entity = resp.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");
			int statusCode = resp.getStatusLine().getStatusCode();
			logger.info(" Status code ---- " + statusCode);
			logger.info("Request Complete .........");
			response = new HttpResponseData(statusCode, responseString);

		} catch (Exception exp) {
			sendErrorEmail(exp.getMessage(), url);
			exp.printStackTrace();
			logger.error("Exception: ", exp);
			// getMessage can return null, in which case the result carries a null body.
			response = new HttpResponseData(500, exp.getMessage());
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

	/**
	 * POST counterpart of executeGetWorkflow, sending a JSON payload with optional headers.
	 * Returns status and body for any code, or status 500 with the exception message on failure,
	 * and sends no email.
	 */
	public static HttpResponseData executePostWorkflow(String url, String payload, Object[] headerName, Object[] headerValues) {

		HttpResponseData response = null;

		CloseableHttpClient client = null;
		try {

			client = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if (requestTimeout != null) {
				httpPost.setConfig(getRequestConfig(requestTimeout));
			}

			if (headerValues != null) {
				for (int i = 0; i < headerValues.length; i++) {
					httpPost.setHeader(String.valueOf(headerName[i]), String.valueOf(headerValues[i]));
				}
			}
			httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

			HttpResponse resp = client.execute(httpPost);
			HttpEntity entity = resp.getEntity();
			int statusCode = resp.getStatusLine().getStatusCode();
			logger.info(" Status code ---- " + statusCode);
			String responseString = null;
			responseString = EntityUtils.toString(entity, "UTF-8");
			response = new HttpResponseData(statusCode, responseString);

		} catch (Exception exp) {
			logger.error("Exception: ", exp);
			response = new HttpResponseData(500, exp.getMessage());
			exp.printStackTrace();
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * Chooses the client on each call from isSSLValidationEnabled. The validating path builds a
	 * TLSv1.2 context, registers it for https only, and wraps it in a new pooling manager. Callers
	 * close the returned client, which shuts its pool down.
	 */
	public static CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyManagementException {

		if (!isSSLValidationEnabled()) {
			return getHttpClientForAllCerts();
		}

		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		// Null key and trust managers make the context use the JVM defaults, so server
		// certificates are checked against the default trust store.
		sslContext.init(null, null, new SecureRandom());
		// Only TLSv1.2 is offered, and null cipher suites mean the defaults. The default hostname
		// verifier checks that the host name matches the certificate.
		SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, new String[]{"TLSv1.2"},
				null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		// Only the https scheme is registered, so a plain http URL fails when the connection is
		// opened and ends in the caller's catch block.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("https", sslConnectionSocketFactory).build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
		connectionManager.setMaxTotal(200);
		connectionManager.setDefaultMaxPerRoute(200);
		connectionManager.setValidateAfterInactivity(10000);
		// The socket timeout comes from request.timeout.post, trimmed, even for clients used by
		// GET methods.
		Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000").trim());
		if (requestTimeout != null) {
			connectionManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(requestTimeout).build());
		}
		CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
		return httpClient;
	}

	/**
	 * Builds the same pooled TLSv1.2 client as getHttpClient, except that its trust manager
	 * accepts any server chain without checks and its hostname verifier returns true for every
	 * host.
	 */
	public static CloseableHttpClient getHttpClientForAllCerts() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, new TrustManager[]{new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		}}, new SecureRandom());
		SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, new String[]{"TLSv1.2"},
				null, (s, sslSession) -> true);
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("https", sslConnectionSocketFactory).build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
		connectionManager.setMaxTotal(200);
		connectionManager.setDefaultMaxPerRoute(200);
		connectionManager.setValidateAfterInactivity(10000);
		Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000").trim());
		if (requestTimeout != null) {
			connectionManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(requestTimeout).build());
		}
		CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
		return httpClient;
	}
	/**
	 * Replaces the socket factory and hostname verifier on this one connection only, leaving other
	 * connections and the JVM defaults unchanged. If setup throws, the exception is printed and
	 * the download continues with whatever settings the connection has at that point.
	 */
	private static void disableSSLValidation(HttpsURLConnection connection) {
		try {
			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
				public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
			} };

			// Install the all-trusting trust manager
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
			connection.setSSLSocketFactory(sslContext.getSocketFactory());

			// Create an all-trusting hostname verifier
			connection.setHostnameVerifier((hostname, session) -> true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
