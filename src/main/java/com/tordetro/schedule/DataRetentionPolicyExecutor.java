/*
 * Runs a nightly job that, when retention is enabled in the file-based settings, asks the
 * retention service to delete each configured directory's immediate children older than a day
 * count. The day count comes from the property data.retention.policy.in.days, with 30 as the
 * fallback.
 */
package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.services.DataRetentionManagerService;
import com.tordetro.util.FileUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DataRetentionPolicyExecutor {

    private static final CustomLogger logger = CustomLogger.getLogger(DataRetentionPolicyExecutor.class);
    @Autowired
    DataRetentionManagerService dataRetentionManagerService;

    /**
     * Read once when the bean instance is created, so later changes to the directory list are not
     * seen by this instance.
     */
    String[] directoriesToClean = FileUtil.getDirectoriesToClean();

    /**
     * Scheduler to delete data files older than the retention period.
     * <p>
     * Scheduler is running at 00hr00min local time.
     */
    @Scheduled(cron = "0 0 0 * * *")
    public void schedule() {

        logger.info("Initiating data retention policy check...");
        // Checked at the start of every run, so changing the setting takes effect from the next
        // midnight run.
        if (FileUtil.isDataRetentionEnabled()) {
            logger.info("Data retention policy is enabled and will be enforced.");
            for (String rootDirectoryPath : directoriesToClean) {
                logger.info("Checking directory: ", rootDirectoryPath);
                // Re-read on every loop iteration rather than once per run.
                int retentionPeriodInDays = readDataRetentionPeriodInDays();
                dataRetentionManagerService.deleteImmediateChildrenOlderThan(rootDirectoryPath, retentionPeriodInDays);
            }
        } else {
            logger.info("Data retention policy is disabled.");
        }
    }

    public int readDataRetentionPeriodInDays() {

        try {
            String retentionPeriodStr = FileUtil.getProperty("data.retention.policy.in.days"); // Read from file
            if(null == retentionPeriodStr) {
                return 30;
            }
            // Values like "7 " or "1.5", or values beyond int range, throw and fall back to 30; a
            // negative value such as "-5" is returned unchanged.
            return Integer.parseInt(retentionPeriodStr);
        } catch (Exception e) {
            logger.error("Invalid value for data.retention.policy.in.days. Using default value (30).");
            return 30; // Default
        }
    }

}
