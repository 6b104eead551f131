package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.DateUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.LogReadResult;
import com.tordetro.util.Util;
import com.tordetro.websocket.ConnectionManager;

import java.util.List;

import org.json.simple.JSONObject;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class WebsocketSAWSLogger {

    private static final CustomLogger logger = CustomLogger.getLogger(WebsocketSAWSLogger.class);

    private final String basePath = "./logs/";
    private String logFilePath = null;
    private String metadataFilePath = null;

    private static final int WEBSOCKET_BYTES_MAX_LIMIT = 30000; // 30KB

    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap and the shared
     * path fields are not raced.
     */
    @Scheduled(fixedDelay = 15 * 1000, initialDelay = 15 * 1000) // Sends SAWS logs to the Websocket
    public void sendLogsToWebsocket() {
        // Paths are rebuilt on every run, so property changes apply on the next run.
        logFilePath = basePath + FileUtil.getPropertyWithDefault("logFilePath", "SAWS.log");
        metadataFilePath = basePath + FileUtil.getPropertyWithDefault("log.sync.metadata.file.path", "log_sync_metadata.json");

        // Read metadata file to get "bytes_sent"
        int bytesSent = getBytesSentFromMetadataFile(metadataFilePath);

        LogReadResult logReadResult = FileUtil.readBytesFromFile(logFilePath, bytesSent);

        // Update "bytes_sent" value
        bytesSent = logReadResult.getBytesSent(bytesSent);

        // Split logs into batches
        List<String> logBatches = Util.splitStringIntoBatches(logReadResult.getContent(), WEBSOCKET_BYTES_MAX_LIMIT);

        // Log number of batches
        int totalBatches = logBatches.size();
        if (totalBatches > 1) {
            logger.info("Websocket maximum byte limit reached. Sending logs in ", totalBatches, " batches.");
        }

        // Send logs as messages to the websocket server
        for (String batch : logBatches) {
            // Build message json
            JSONObject websocketMessage = buildWebsocketPayload(batch);

            // Send message to websocket
            logger.info("Sending Logs To Websocket.");
            // On any failed send the offset is not saved, so the next run re-reads from the old
            // offset and resends every batch of this run, including ones already delivered.
            if (!ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage)) {
                return;
            }
        }

        // Update metadata file, once the logs are delivered
        updateLogSyncMetadataFile(bytesSent);
    }

    private JSONObject buildWebsocketPayload(String logs) {
        JSONObject messageObject = new JSONObject();
        messageObject.put("logs", logs);

        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("action", "sendMessage");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("context", "logSync");
        websocketMessage.put("message", messageObject);

        return websocketMessage;
    }

    // Build the log sync metadata json with the byte count and current time
    private JSONObject getLogSyncMetadataJSONObject(int bytesSent) {
        JSONObject logSyncMetadataJSON = new JSONObject();
        logSyncMetadataJSON.put("bytes_sent", bytesSent);
        // A 14-digit timestamp, year through seconds.
        logSyncMetadataJSON.put("datetime_sent", DateUtil.getFormattedCurrentDateTime("yyyyMMddHHmmss"));

        return logSyncMetadataJSON;
    }

    // Update log sync metadata file with the byte count
    private void updateLogSyncMetadataFile(int bytesSent) {
        JSONObject logSyncMetadataJSONObject = getLogSyncMetadataJSONObject(bytesSent);
        FileUtil.writeJsonToFile(metadataFilePath, logSyncMetadataJSONObject);
    }

    // Get the byte count from the metadata file
    private int getBytesSentFromMetadataFile(String filePath) {
		// Zero means reading the log from its start, as on the first run.
		int bytesSent = 0;
		try {
			if (FileUtil.fileExists(metadataFilePath)) {
				JSONObject logSyncMetadata = FileUtil.readFileAsJsonObject(metadataFilePath);
				if (!logSyncMetadata.isEmpty()) {
					// A missing "bytes_sent" becomes the string "null", which fails to parse; the
					// catch below then falls back to 0 and the whole log is resent.
					bytesSent = Integer.valueOf(String.valueOf(logSyncMetadata.get("bytes_sent")));
				}
			} else {
				// The file is first written only after a run delivers all of its batches.
				logger.info("log_sync_metadata.json file doesn't exist. Creating...");
			}
		} catch (Exception e) {
			logger.error("Error while getting 'bytes_sent' from log metadata file.", e.getMessage());
			e.printStackTrace();
		}
		return bytesSent;
	}
}
