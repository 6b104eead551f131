/*
 * Reads a file from disk, wraps it in a single-entry zip archive built in memory, and returns it
 * as an HTTP download. getZippedFileContent trims the path and returns 404 when the file is
 * missing. It returns 500 when reading or zipping fails. Otherwise it sends the archive bytes with
 * a zip content type and an attachment filename from replaceExtensionWithZip. isValidJsonPath is a
 * standalone check that nothing in this class calls.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class AnalyticsService {

	private static final CustomLogger logger = CustomLogger.getLogger(AnalyticsService.class);

	public ResponseEntity getZippedFileContent(String filePath) {
		ResponseEntity response = null;
		logger.debug("GetFileContent called");
		logger.debug("File path = " + filePath);
		filePath = filePath.trim();
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				logger.error("File doesn't exist for File Path = " + filePath);
				response = ResponseEntity.status(HttpStatus.NOT_FOUND).build();
				return response;
			}
			byte[] dataInBytes = FileUtils.readFileToByteArray(file);
			// The download name swaps only the last extension, for example "report.json" becomes
			// "report.zip", while the entry inside keeps "report.json".
			String zipFilePath = replaceExtensionWithZip(file.getName());
			byte zippedData[] = compressAndZip(dataInBytes, file.getName());
			HttpHeaders headers = new HttpHeaders();
			headers.add("Content-Type", "application/zip");
			headers.add("Content-Disposition", "attachment; filename=" + zipFilePath);
			response = ResponseEntity.ok().headers(headers).body(zippedData);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while getting JSON file content. Error = " + e.getLocalizedMessage());
			response = ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
		}
		return response;
	}

	public boolean isValidJsonPath(String filePath) {
		// This is a case-sensitive suffix test after trimming, so " a.json " passes and "a.JSON"
		// does not.
		return filePath.trim().endsWith(".json");
	}

	public String replaceExtensionWithZip(String filePath) {
		// A name without a dot gives lastIndexOf -1, and substring then throws; in
		// getZippedFileContent that lands in the catch and becomes a 500.
		filePath = filePath.substring(0, filePath.lastIndexOf(".")).concat(".zip");
		return filePath;
	}

	private byte[] compressAndZip(byte[] data, String filePath) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {
			ZipEntry zipEntry = new ZipEntry(filePath);
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(data);
			zipOutputStream.closeEntry();
		}
		// The zip stream must be closed before reading the bytes so the archive is complete
		return byteArrayOutputStream.toByteArray();
	}
}
