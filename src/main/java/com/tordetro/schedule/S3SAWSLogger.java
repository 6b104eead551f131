/*
 * Checks the enable.log.sync property and, when it allows syncing, passes the local log file to
 * S3BucketLogTask each minute after a one-minute start delay, logging any exception instead of
 * propagating it.
 */
package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.FileUtil;
import com.tordetro.util.Util;

import java.io.File;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class S3SAWSLogger {

    private S3BucketLogTask s3BucketLogTask;
	private static final CustomLogger logger = CustomLogger.getLogger(S3SAWSLogger.class);

	public S3SAWSLogger(S3BucketLogTask s3BucketLogTask) {
		this.s3BucketLogTask = s3BucketLogTask;
	}

	@Async("jobExecutor")
    @Scheduled(fixedDelay = 60 * 1000, initialDelay = 60 * 1000)
	public void schedule() {
		if (isAWSLogSyncEnabled()) {
			// The file name comes from logFilePath and defaults to SAWS.log in ./logs.
			runExternal(new File("./logs/" + FileUtil.getPropertyWithDefault("logFilePath", "SAWS.log")));
		}
        }

    public void runExternal(File file) {
		try {
            s3BucketLogTask.run(file);
        } catch (Exception e) {
            logger.error("AWS Log sync error:", e);
        }
    }

    public boolean isAWSLogSyncEnabled() {
		String logSyncEnabled = FileUtil.getPropertyWithDefault("enable.log.sync", "false");
        // Sync is on unless the trimmed value equals false or no, ignoring case; a value
        // Util.isNotNullOrEmpty rejects also enables it. For example, " NO " gives false and "yes"
        // gives true.
        return !Util.isNotNullOrEmpty(logSyncEnabled) || !("false".equalsIgnoreCase(logSyncEnabled.trim()) || "no".equalsIgnoreCase(logSyncEnabled.trim()));
	}
}
