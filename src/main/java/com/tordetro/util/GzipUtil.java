package com.tordetro.util;

import com.tordetro.logger.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(GzipUtil.class);

	public static void convertJsonToGz(String sourceFilePath, String gzFilePath) {
		try (InputStream in = new FileInputStream(sourceFilePath);
				OutputStream out = new GZIPOutputStream(new FileOutputStream(gzFilePath))) {
			in.transferTo(out);
		} catch (Exception e) {
			logger.error("Unable to compress " + sourceFilePath + ": ", e.getMessage());
		}
	}

	// gzip, then Base64, so that the result travels as text in a form field or body
	public static String compressString(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
