/*
 * Polls for pending scan and rule jobs and starts them, giving scheduled maintenance priority over
 * job polling. getScheduledJobs checks the static upgrade and reboot flags on EmbeddedJetty and a
 * CData-update property, and acts on them only while StatusUtil reports the node idle. Otherwise
 * it fetches comma-separated job ids and hands them to executeJobs, which starts each job on its
 * own executor. In cloud mode the single job named by the JOB_ID environment variable runs once
 * per JVM, guarded by a system property. getScheduledJobsNew is a second poller that, outside
 * cloud mode, fetches a JSON array of ready job ids and passes them to RuleExecutionService.
 */
package com.tordetro.schedule;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.logger.CustomLogger;
import com.tordetro.services.ExecutorServiceHandler;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.SawsUpgradeService;
import com.tordetro.services.ScanSourceService;
import com.tordetro.util.FileUtil;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;

import java.util.concurrent.ExecutorService;

import org.json.simple.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Service which is used to poll for the job list and
 * runs the jobs.
 * </br></br>
 * This scheduler runs in 1 min interval.
 *
 */
@Component
public class JobExecutorService {

    private static final CustomLogger logger = CustomLogger.getLogger(JobExecutorService.class);

    @Autowired
    private SawsUpgradeService sawsUpgradeService;

    @Autowired
    private ScanSourceService scanExecutionService;

    @Autowired
    private RuleExecutionService ruleExecutionService;

    /**
     * Endpoint for job-id polling, used by getScanJobs together with httpsCertType.
     */
    @Value("${get.job.ids.api}")
    private String URL;

    @Value("${https.cert.type}")
    private String httpsCertType;

    /**
     * Overwritten from FileUtil.getAPIkey() before each job in executeJobs, so the injected value
     * only lasts until the first job starts.
     */
    @Value("${api.key}")
    private String API_KEY;

    @Async("jobExecutor")
    @Scheduled(fixedDelay = 60000)
    public void getScheduledJobs() {

        try {
            logger.info(" Running job poller ... ");
            // The order sets priority: upgrade and reboot end this run without polling, while a
            // CData library download falls through and jobs are still fetched afterwards.
            if (sawsUpdateScheduledAndItisIdle()) {
                sawsUpgradeService.upgradeSaws();
                return;
            } else if (sawsRebootScheduledAndItisIdle()) {
                sawsUpgradeService.rebootSaws();
                return;
            } else if (sawsCdataUpdateScheduledAndItisIdle()) {
                sawsUpgradeService.downloadNewCdataLibs();
            }

            // This local shadows the field and is read fresh on each run.
            String API_KEY = FileUtil.getAPIkey();
            String isCloudSAWS = FileUtil.getPropertyWithDefault("is.cloud.saws", "false");
            // Cloud mode is on only when the property equals "true", ignoring case; the default
            // "false" sends control to the polling branch.
            if (!Util.isNullOrEmpty(isCloudSAWS) && "true".equalsIgnoreCase(isCloudSAWS)) {
                // Execute the job passed in environment variable.
                String jobId = System.getenv("JOB_ID");
                logger.info("Job Id passed is : " + jobId);
                logger.info("Executing job for cloud saws.");
                String isJobRunning = System.getProperty("IsJobRunning");
                logger.info("Is job running :" + isJobRunning);
                // The IsJobRunning system property marks the JOB_ID job as started for this JVM.
                // It is set after executeJobs returns, and executeJobs catches its own exceptions,
                // so later runs skip the job even when starting it failed.
                if(Util.isNullOrEmpty(isJobRunning) && Util.isNotNullOrEmpty(jobId)) {
                 executeJobs(jobId);
                 System.setProperty("IsJobRunning", "true");
                }
            } else {
                String jobIds = scanExecutionService.getScanJobs(API_KEY);
                logger.info("JobIds: " + jobIds);
                executeJobs(jobIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Async("jobExecutor")
    @Scheduled(fixedDelay = 60000)
    public void getScheduledJobsNew() {

        try {
            logger.info(" Running job poller new... ");

            String API_KEY = FileUtil.getAPIkey();
            String isCloudSAWS = FileUtil.getPropertyWithDefault("is.cloud.saws", "false");
            // This is the opposite of the cloud condition in getScheduledJobs, so in cloud mode
            // this poller does nothing.
            if (Util.isNullOrEmpty(isCloudSAWS) || !"true".equalsIgnoreCase(isCloudSAWS)) {
                String jobIdsResp = ruleExecutionService.getReadyToExecuteJobIds(API_KEY);
                JSONArray jobIds = ruleExecutionService.getJobIdsFromResponse(jobIdsResp);
                logger.info("JobIds: " + jobIds.toJSONString());
                ruleExecutionService.executeAllJobs(jobIds, API_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a comma-separated list whose items may be wrapped in double quotes: "\"7\",\"9\""
     * yields jobs 7 and 9. Input that is null, empty or exactly two double quotes (an empty JSON
     * string) starts nothing, and empty items between commas are skipped.
     */
    public void executeJobs(String jobIds) {

        try {
            logger.info("Executing Jobs: " + jobIds);
            if(Util.isNotNullOrEmpty(jobIds) && !"\"\"".equals(jobIds)) {
                String[] jobIds_array = jobIds.split(",");
                for (String jobId : jobIds_array) {
                    if(Util.isNotNullOrEmpty(jobId)) {
                        // one job's failure leaves the rest of the batch to run
                        try {
                            API_KEY = FileUtil.getAPIkey();
                            jobId = jobId.replace("\"", "");
                            // Each job gets its own ExecutorService, created under its id and
                            // passed into the scan run.
                            ExecutorService executorService = ExecutorServiceHandler.createExecutorService(jobId);
                            scanExecutionService.executeScanJob(jobId, API_KEY, executorService);
                        } catch (Exception e) {
                            logger.error("Unable to start scan job " + jobId + ": ", e);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getScanJobs(String API_KEY) {
        // The key is sent as header values. A "caSigned" cert type (any case) uses the TLS
        // requestor with an extra Authorization entry; any other type uses the self-signed client.
        return isCASignedCertConfigured(httpsCertType) ?
                TLSHttpsRequestor.executeGet(URL, new Object[]{API_KEY, "default"}, new Object[]{"API_KEY", "Authorization"}, API_KEY) :
                SelfSignedHttps.executeGetRequest(URL, new Object[]{API_KEY}, new Object[]{"API_KEY"}, API_KEY);
    }

    private boolean isCASignedCertConfigured(String CertType) {

        return "caSigned".equalsIgnoreCase(CertType);
    }

    private boolean isValidJob(String jobIds) {
        // Valid means non-empty and free of the substring "error", matched case-sensitively.
        if(Util.isNotNullOrEmpty(jobIds) && !isErrorResp(jobIds)){
            return true;
        }
        return false;
    }

    private boolean sawsCdataUpdateScheduledAndItisIdle() {
        // Each of the three checks pairs a scheduled flag with StatusUtil.isSawsBusy(), so
        // maintenance waits while the node is busy and is checked again on the next poll.
        if (isCdataUpdateScheduled() && !StatusUtil.isSawsBusy()) {
            return true;
        }
        return false;
    }

    private boolean sawsUpdateScheduledAndItisIdle() {
        if (isUpdateScheduled() && !StatusUtil.isSawsBusy()) {
            return true;
        }
        return false;
    }

    private boolean sawsRebootScheduledAndItisIdle() {
        if (isRebootScheduled() && !StatusUtil.isSawsBusy()) {
            return true;
        }
        return false;
    }

    private boolean isCdataUpdateScheduled() {
        // Only the text "true", in any case, turns this on; a missing property defaults to false.
        return Boolean.valueOf(FileUtil.getPropertyWithDefault("cdata.driver.update.planned", "false")).booleanValue();
    }

    private boolean isUpdateScheduled() {
        // These are static flags on EmbeddedJetty shared across threads; RebootScheduler sets
        // SCHEDULE_REBOOT at the configured time.
        return EmbeddedJetty.SCHEDULE_UPDATE;
    }

    private boolean isRebootScheduled() {
        return EmbeddedJetty.SCHEDULE_REBOOT;
    }

    private boolean isErrorResp(String resp) {
        return Util.isNotNullOrEmpty(resp) && resp.contains("error");
    }

}
