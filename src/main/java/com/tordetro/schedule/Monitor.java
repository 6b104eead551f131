package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.StatusUtil;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Monitor scheduler
 *
 */
@Component
public class Monitor {

    private static final CustomLogger logger = CustomLogger.getLogger(Monitor.class);

    /**
     * Monitor scheduler which checks for the following information in every 300 ms.
     * 1. Concurrent connection information.
     * 2. Running jobs info.
     * 3. Monitor the memory usage.
     */
    @Scheduled(fixedDelay = 300)
    public void monitorStatus() {
        /**
         * Monitor the concurrent connection number.
         */
        StatusUtil.monitorConnections(StatusUtil.getConnectionCount());

        /**
         * Monitor the running jobs info.
         */
        StatusUtil.monitorJobs(StatusUtil.getJobsCount());

        /**
         * Monitor the memory usage.
         */
        StatusUtil.monitorMemoryUsage();
    }
}
