package com.tordetro.util;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;

import java.io.File;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;

/**
 * Uploads a file through an S3 pre-signed POST: {"url": ..., "fields": {"key": ".../${filename}", ...}}.
 */
public class MultipartFileUploader {

	private static final CustomLogger logger = CustomLogger.getLogger(MultipartFileUploader.class);

	// Returns the key the file was stored under, or null when the upload failed
	public static String uploadFileToS3(String filePath, JSONObject s3PreSignedPost, LogFormat logFormat) {
		try (CloseableHttpClient httpClient = TLSHttpsRequestor.getHttpClient()) {
			File file = new File(filePath);
			JSONObject fields = (JSONObject) s3PreSignedPost.get("fields");
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			for (Object field : fields.keySet()) {
				entityBuilder.addTextBody(String.valueOf(field), String.valueOf(fields.get(field)));
			}
			entityBuilder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
			HttpPost httpPost = new HttpPost(String.valueOf(s3PreSignedPost.get("url")));
			httpPost.setEntity(entityBuilder.build());
			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode < 200 || statusCode > 299) {
					logger.error(logFormat.getFormattedLog(), "Upload of " + filePath + " refused with " + statusCode + ": "
							+ EntityUtils.toString(response.getEntity()));
					return null;
				}
			}
			String key = String.valueOf(fields.get("key")).replace("${filename}", file.getName());
			logger.info(logFormat.getFormattedLog(), "Uploaded " + filePath + " as " + key);
			return key;
		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(), "Upload of " + filePath + " failed: " + e.getMessage());
			return null;
		}
	}
}
