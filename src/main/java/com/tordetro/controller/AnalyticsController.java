/*
 * Serves stored result files as gzip-compressed JSON through two GET endpoints that share one
 * flow. Each request first compares the x-api-key header with the api.key property, then requires
 * the path to lie inside one of three result folders and to exist, answering 403 or 404 otherwise.
 * The file text is passed to decrypt, and the raw text is sent when decryption yields null or
 * empty. Exceptions are logged and not rethrown.
 */
package com.tordetro.controller;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.QueryParam;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AnalyticsController extends BaseController {

    private static final long serialVersionUID = 6040449534390095568L;
    private final static CustomLogger logger = CustomLogger.getLogger(AnalyticsController.class);

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/webservice/queries/results", method = RequestMethod.GET)
    public void downloadJson(HttpServletRequest request, HttpServletResponse response,
            @QueryParam("filePath") String filePath) {
        try {
            // The key check runs before any file access, so a rejected caller gets 403 whatever
            // path it asks for.
            if (!validateApiKey(request)) {
                response.sendError(HttpStatus.FORBIDDEN.value(), "Invalid API key");
                return;
            }
            File file = new File(filePath);
            // Because || short-circuits, exists() is only called for paths inside a result folder;
            // both failures give the same 404.
            if (!isResultFile(filePath) || !file.exists()) {
                response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
                return;
            }
            logger.info("Reading data from file: " + filePath);
            String jsonData = FileUtil.readDataFromFile(filePath);
			String decryptedJsonData = CryptographicUtil.decrypt(jsonData);
			// Files whose decryption yields null or empty are sent exactly as read.
			if (Util.isNullOrEmpty(decryptedJsonData)) {
				decryptedJsonData = jsonData;
			}
            response.setContentType("application/json");
            // The gzip header must be set before the body is written, so the client knows to
            // decompress what follows.
            response.setHeader("Content-Encoding", "gzip");
			// Closing the stream through try-with-resources writes the gzip trailer; without the
			// close the client would receive an incomplete body.
			try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(response.getOutputStream())) {
				gzipOutputStream.write(decryptedJsonData.getBytes());
			}
		} catch (Exception e) {
			// Errors are only logged, so the client gets whatever status and bytes were already
			// sent, with no error message from here.
			logger.error("Exception:", e);
		}
	}

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/scan/sample-data", method = RequestMethod.GET)
	public void downloadSampleData(HttpServletRequest request, HttpServletResponse response,
			@QueryParam("filePath") String filePath) {
        try {
            if (!validateApiKey(request)) {
                response.sendError(HttpStatus.FORBIDDEN.value(), "Invalid API key");
                return;
            }
            File file = new File(filePath);
            if (!isResultFile(filePath) || !file.exists()) {
                response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
                return;
            }
            logger.info("Reading sample data file: " + filePath);
            String fileContent = FileUtil.readDataFromFile(filePath);
            String sampleDataJson = CryptographicUtil.decrypt(fileContent);
			if (Util.isNullOrEmpty(sampleDataJson)) {
				sampleDataJson = fileContent;
			}
            response.setContentType("application/json");
            response.setHeader("Content-Encoding", "gzip");
			try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(response.getOutputStream())) {
				gzipOutputStream.write(sampleDataJson.getBytes());
			}
		} catch (Exception e) {
			logger.error("Exception:", e);
		}

	}

    /**
     * Lines are joined without separators, so line breaks are dropped; for example, the lines "{"
     * and "}" give "{}".
     */
    private String readJsonFromFile(String filePath) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			StringBuilder jsonData = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				jsonData.append(line);
			}
			return jsonData.toString();
		}
    }

    // Only the files of the agent's result folders are served
    private static boolean isResultFile(String filePath) {
        // A path passes if any one of the three folders contains it.
        return FileUtil.isInsideFolder(filePath, "./data_analysis") || FileUtil.isInsideFolder(filePath, "./scan_output")
                || FileUtil.isInsideFolder(filePath, "./dq_analysis");
    }

    static boolean validateApiKey(HttpServletRequest request) {
        String apiKey = request.getHeader("x-api-key");
        // A missing or blank header fails here, before any decoding.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return false;
        }
        // Accepts the key either Base64-encoded or plain, because decodeBase64 returns invalid
        // input unchanged; for example, "key!" contains '!' and is compared as is.
        apiKey = decodeBase64(apiKey);
        String sdapApiKey = FileUtil.getProperty("api.key");
        apiKey = apiKey.trim();
        // Only the decoded header is trimmed, not the property; the comparison is case-sensitive,
        // and a null property gives false.
        return apiKey.equals(sdapApiKey);
    }
    
    // Base64-decodes the input; input that is not valid Base64 is returned unchanged
    public static String decodeBase64(String input) {
        try {
            byte[] decodedBytes = Base64.getDecoder().decode(input);
            // Bytes are turned into text with the platform default charset.
            String decodedString = new String(decodedBytes);
            return decodedString;
        } catch (IllegalArgumentException e) {
            return input;
        }
    }

}
