/*
 * Logs a snapshot of JVM threads named with the "WorkflowThread-" prefix: their count, how many
 * ever blocked or waited, and summed blocked and waited times, gathered in one pass over the
 * platform ThreadMXBean.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadStats {
	
    private static final CustomLogger logger = CustomLogger.getLogger(ThreadStats.class);

    private static final String WORKFLOW_THREAD_PREFIX = "WorkflowThread-";

    public static void logThreads() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Needed for getBlockedTime and getWaitedTime to return milliseconds rather than -1; it
        // stays enabled for the whole JVM afterwards.
        threadBean.setThreadContentionMonitoringEnabled(true);

        long[] threadIds = threadBean.getAllThreadIds();
        ThreadInfo[] threadInfos = threadBean.getThreadInfo(threadIds);

        int workflowThreads = 0;
        int blockedWorkflowThreads = 0;
        int waitingWorkflowThreads = 0;
        long totalBlockedTime = 0;
        long totalWaitedTime = 0;

        for (ThreadInfo info : threadInfos) {
            // getThreadInfo gives null for threads that ended between the two calls.
            if (info != null) {
                String threadName = info.getThreadName();
                if (threadName.startsWith(WORKFLOW_THREAD_PREFIX)) {
                    workflowThreads++;

                    // Counts are cumulative since thread start, so this tallies threads that ever
                    // blocked, not ones blocked now.
                    if (info.getBlockedCount() > 0) {
                        blockedWorkflowThreads++;
                        totalBlockedTime += info.getBlockedTime();
                    }

                    if (info.getWaitedCount() > 0) {
                        waitingWorkflowThreads++;
                        totalWaitedTime += info.getWaitedTime();
                    }
                }
            }
        }

        logger.info("Workflow Thread Statistics:");
        logger.info("  Total Workflow Threads: " + workflowThreads);
        logger.info("  Blocked Workflow Threads: " + blockedWorkflowThreads);
        logger.info("  Waiting Workflow Threads: " + waitingWorkflowThreads);
        // Times are milliseconds, so 2500 ms logs as 2.50 seconds.
        logger.info("  Total Blocked Time: %.2f seconds", totalBlockedTime / 1000.0);
        logger.info("  Total Waited Time: %.2f seconds", totalWaitedTime / 1000.0);
    }
}
