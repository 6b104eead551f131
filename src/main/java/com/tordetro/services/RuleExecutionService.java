/*
 * Runs data-quality jobs against configured data sources and reports their outcome back over
 * HTTPS. It finds jobs that are ready to run, triggers each one with a POST, and loads execution
 * metadata either from a websocket message or from a download. startExecution then runs every node
 * of a job in order on a fixed thread pool created for that job. That pool is registered with
 * ExecutorServiceHandler under the job id before any node runs, and it is removed once the status
 * has been posted. The running-job count in StatusUtil is raised on entry and lowered on exit.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksNativeSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.rule.BaseRule;
import com.tordetro.rule.CMMRule;
import com.tordetro.rule.Connector;
import com.tordetro.rule.FKRule;
import com.tordetro.rule.Node;
import com.tordetro.rule.NodeExecutionMetadata;
import com.tordetro.rule.ProfileNode;
import com.tordetro.rule.ProfileRule;
import com.tordetro.rule.Source;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;
import com.tordetro.websocket.ConnectionManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class RuleExecutionService {


    /**
     * One static logger is shared by all instances of the service.
     */
    private static final CustomLogger logger = CustomLogger.getLogger(RuleExecutionService.class);
    @Value("${rules.details.api}")
    private String fetchRulesDetailURL;

    /**
     * A GET endpoint whose JSON body holds a "job_ids" array, read by getReadyToExecuteJobIds and
     * parsed by getJobIdsFromResponse.
     */
    @Value("${get.ready_to_execute.jobs.ids.api}")
    private String getReadyToExecuteJobIdsURL;

    /**
     * A URL template containing the literal "{job_id}", which executeJob replaces with the id
     * being triggered.
     */
    @Value("${execute.job.api}")
    private String executeJobURL;

    /**
     * A URL template with the same "{job_id}" placeholder, which callCheckExecutionStatusApi fills
     * in.
     */
    @Value("${check.execution.status.api}")
    private String checkExecutionStatusURL;

    /**
     * Compared with "caSigned" ignoring case; any other value sends GET requests through
     * SelfSignedHttps instead of TLSHttpsRequestor.
     */
    @Value("${https.cert.type}")
    private String certType;


    /**
     * The job counter goes up here and down after the try block, so it stays balanced whether the
     * job finishes or throws an Exception.
     */
    @Async
    public String startExecution(JSONObject nodeExecutionMetadataJson)  {
        logger.info("***************** Job Execution Started ********************");
        StatusUtil.incrementJobCount();
        NodeExecutionMetadata nodeExecutionMetadata = null;
        try {
            // Generate NodeExecutionMetadata object from input
            nodeExecutionMetadata = new NodeExecutionMetadata(nodeExecutionMetadataJson);

            String API_KEY = FileUtil.getAPIkey();

            // A value such as "abc" throws NumberFormatException, and the catch block below
            // handles it. The metadata already exists at that point, so the status is still
            // reported.
            Integer poolSize = Integer.parseInt(FileUtil.getPropertyWithDefault("max.database.connection.allowed", "10"));

            // Create connection thread pool of the configured size
            ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
            // The pool is keyed by job id, so a later job with the same id would find this
            // registration.
            ExecutorServiceHandler.addExecutorService(nodeExecutionMetadata.getJobId(), executorService);

            // Nodes run one after another. Each rule object may send its queries to the shared
            // pool, whose size limits the concurrent database work.
            for (Node node : nodeExecutionMetadata.getNodes()) {
                LogFormat logFormat=new LogFormat();
                logFormat.setLogFormat("rule",nodeExecutionMetadata.getJobId(),node.getSrcId());
                // The warehouse warm-up runs before every node, whatever its type. It logs its own
                // errors, so a failure there never stops the node from running.
                runSampleQueryIfDatabricksWarehouseCluster(nodeExecutionMetadata,node,logFormat);
                if(node instanceof ProfileNode) {
                    startProfileExecution(nodeExecutionMetadata, (ProfileNode) node, executorService,logFormat);
                } else {
                    startRuleExecution(nodeExecutionMetadata, node, executorService, logFormat);
                }
            }

            // Report execution status of the job
            callCheckExecutionStatusApi(nodeExecutionMetadata, API_KEY, null);

            // Remove executor service after completion of all tasks
            ExecutorServiceHandler.removeExecutorService(nodeExecutionMetadata.getJobId());

        } catch (Exception e) {
            // The status is posted on failure only if the metadata was built. If the
            // NodeExecutionMetadata constructor threw, there is no job id to report.
            e.printStackTrace();
            // The failed job's status is reported too
            if (nodeExecutionMetadata != null) {
                callCheckExecutionStatusApi(nodeExecutionMetadata, FileUtil.getAPIkey(), null);
            }
        }
        StatusUtil.decrementJobCount();

        logger.info("***************** Job Execution Completed ********************");

        // Always returns an empty string. Callers learn the job outcome only through the status
        // API.
        return "";
    }

    /**
     * Only the first entry of the connector details is used. An empty list throws here, and that
     * exception reaches the catch in startExecution.
     */
    public void startProfileExecution(NodeExecutionMetadata nodeExecutionMetadata, ProfileNode node,
                                      ExecutorService executorService, LogFormat logFormat) {
         logger.info(logFormat.getFormattedLog(), "Execution started for table:", node.getTableName());
        ProfileRule profileRule = new ProfileRule(executorService, node,
                nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails()
                .get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(),
                logFormat);
        profileRule.executeQueries();
        logger.info(logFormat.getFormattedLog(), "Execution completed for table:", node.getTableName());
    }

    public void startRuleExecution(NodeExecutionMetadata nodeExecutionMetadata, Node node,
                                   ExecutorService executorService, LogFormat logFormat) {
        logger.info(logFormat.getFormattedLog(), "Execution started for Rule :", node.getRuleId());
        // A sequence-required node runs as a CMMRule when its rule type equals "CMM" ignoring
        // case, and as an FKRule for any other type. A node without that flag runs as a BaseRule.
        if (node.getIsSeqRequired()) {
            if(node.getRuleType().equalsIgnoreCase("CMM")) {
                logger.info("Executing CMM Rule",node.getRuleId());
                CMMRule cmmRule = new CMMRule(executorService, node,
                        nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails()
                        .get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(),
                        logFormat);
                cmmRule.executeQueries();
            } else {
                logger.info("Executing FK Rule",node.getRuleId());
                FKRule fkRule = new FKRule(executorService, node,
                        nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails()
                        .get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(),
                        logFormat);
                fkRule.executeQueries();
            }
        } else {
            logger.info("Executing Base Rule ",node.getRuleId());
            BaseRule baseRule = new BaseRule(executorService,
                    node,
                    nodeExecutionMetadata.getSources(),
                    nodeExecutionMetadata.getConnectorDetails().get(0),
                    nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(),
                    logFormat);
            baseRule.executeQueries();
        }
        logger.info(logFormat.getFormattedLog(), "Execution completed for Rule :", node.getRuleId());
    }



    /**
     * With type "JSON", the message is already the metadata object. Any other type, including a
     * missing one (String.valueOf gives "null"), treats the message as a presigned URL to
     * download. A parse failure leaves the empty JSONObject as the result.
     */
    public JSONObject getExecutionMetadataFromPayload(JSONObject websocketMessage) {

        JSONObject executionMetadata = new JSONObject();
        String contentType = String.valueOf(websocketMessage.get("type"));
        Object messageContent = websocketMessage.get("message");

        if (contentType.equalsIgnoreCase("JSON")) {
            executionMetadata = (JSONObject) messageContent;
        } else {
            String s3Url = String.valueOf(messageContent);

            String fileContent = TLSHttpsRequestor.downloadWithPresignedUrl(s3Url);
            try {
                executionMetadata = JsonUtil.parseToJsonObject(fileContent);
            } catch (ParseException e) {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        }

        return executionMetadata;
    }

    /**
     * Picks the HTTP client by certType and sends the API key. Any exception is logged, and an
     * empty JSONObject is returned.
     */
    public JSONObject getExecutionMetadataFromS3(String url) {

        JSONObject executionMetadata = new JSONObject();

        try {
            String API_KEY = FileUtil.getAPIkey();

            String res = isCASignedCertConfigured(certType) ? TLSHttpsRequestor.executeGet(url, new Object[]{}, new Object[]{}, API_KEY) :
                    SelfSignedHttps.executeGetRequest(url, new Object[]{}, new Object[]{}, API_KEY);
            executionMetadata = JsonUtil.parseToJsonObject(res);
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }

        return executionMetadata;
    }


    /**
     * There are three outcomes. It returns null when the API key is absent, "" when the body is
     * empty or contains the substring "error" anywhere, and the raw body otherwise. This lets
     * callers tell a configuration problem apart from having nothing to do.
     */
    public String getReadyToExecuteJobIds(String API_KEY) {

        if (Util.isNotNullOrEmpty(API_KEY)) {
            String resp = isCASignedCertConfigured(certType) ? TLSHttpsRequestor.executeGet(getReadyToExecuteJobIdsURL, new Object[]{}, new Object[]{}, API_KEY) :
                    SelfSignedHttps.executeGetRequest(getReadyToExecuteJobIdsURL, new Object[]{}, new Object[]{}, API_KEY);

            return (Util.isNullOrEmpty(resp) || resp.contains("error")) ? "" : resp;
        } else {
            logger.info("API Key is missing in configuration file");
            System.out.println("API Key is missing in configuration file");
            return null;
        }
    }


    /**
     * A parse error, or a "job_ids" value that is not an array, leaves the initial empty array. A
     * null parse result also gives an empty array. A parsed object without "job_ids" returns null.
     */
    public JSONArray getJobIdsFromResponse(String jobIdsResponse) {
        JSONArray jobIds = new JSONArray();
        try {
            JSONObject jobIdsJson = JsonUtil.parseToJsonObject(jobIdsResponse);
            jobIds = (jobIdsJson != null) ? (JSONArray) jobIdsJson.get("job_ids") : new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jobIds;
    }

    private boolean isCASignedCertConfigured(String CertType) {
        return "caSigned".equalsIgnoreCase(CertType);
    }

    //-------------------------------- Execute job ----------------------------------------

    public JSONObject generateExecuteJobPayload(String jobId) {
        JSONObject payload = new JSONObject();
        payload.put("job_id", jobId);
        return payload;
    }


    /**
     * The URL's "{job_id}" is replaced by the id, so "jobs/{job_id}" with id 42 becomes "jobs/42".
     * The same id also goes in the JSON body.
     */
    public void executeJob(String jobId, String API_KEY) {
        logger.info("Executing job : ", jobId);
        String modifiedExecuteJobURL = executeJobURL.replace("{job_id}", jobId);

        String payload = generateExecuteJobPayload(jobId).toJSONString();
        LogFormat logFormat=new LogFormat();
        // The job id goes in the slot that startExecution fills with a node's source id, and the
        // middle slot is left empty.
        logFormat.setLogFormat("rule","",jobId);
        TLSHttpsRequestor.executePost(modifiedExecuteJobURL, payload, API_KEY, logFormat);
    }

    /**
     * Jobs are triggered in array order. String.valueOf turns numeric ids from the JSON into
     * strings.
     */
    public void executeAllJobs(JSONArray jobIds, String API_KEY) {
        for (Object jobId : jobIds) {
            executeJob(String.valueOf(jobId), API_KEY);
        }
    }

    //-------------------------------- Update job status ----------------------------------------
    public void callCheckExecutionStatusApi(NodeExecutionMetadata ruleExecMetadata, String API_KEY, LogFormat logFormat) {

        String modifiedCheckExecutionStatusURL = checkExecutionStatusURL.replace("{job_id}", ruleExecMetadata.getJobId());

        // The API key travels inside the payload as well as with the request.
        String payload = generateCheckExecutionStatusPayload(ruleExecMetadata, API_KEY).toJSONString();
        TLSHttpsRequestor.executePost(modifiedCheckExecutionStatusURL, payload, API_KEY, logFormat);
    }

    /**
     * Builds three levels. The outer object holds taskToken, execution_id and "output", and
     * "output" is a JSON string rather than an object. Decoding that string gives
     * {"Payload":{"job_id":…,"is_job_online":…,"x_api_key":…}}.
     */
    public JSONObject generateCheckExecutionStatusPayload(NodeExecutionMetadata ruleExecMetadata, String API_KEY) {
        JSONObject outputPayload = new JSONObject();
        outputPayload.put("job_id", ruleExecMetadata.getJobId());
        outputPayload.put("is_job_online", ruleExecMetadata.getIsJobOnline());
        outputPayload.put("x_api_key", API_KEY);

        JSONObject output = new JSONObject();
        output.put("Payload", outputPayload);

        JSONObject payload = new JSONObject();
        payload.put("taskToken", ruleExecMetadata.getTaskToken());
        payload.put("execution_id", ruleExecMetadata.getExecutionId());
        payload.put("output",output.toJSONString());

        return payload;
    }

    //------------------------------------ Websocket connection ----------------------------

    public void sendConnectionDetailsToWebsocket(JSONObject ruleExecutionMetadata) {

        JSONObject message = new JSONObject();
        message.put("job_id", String.valueOf(ruleExecutionMetadata.get("job_id")));

        JSONArray connectorDetailsArray = (JSONArray) ruleExecutionMetadata.get("connector_details");
        List<Connector> connectors = Connector.getConnectorsFromJson(connectorDetailsArray);
        message.put("connector_details", connectors.get(0).toJSON());

        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("context", "socketConnection");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("type", "JSON");
        websocketMessage.put("message", message);

        logger.info("Sending websocket connection message: ", websocketMessage.toJSONString());
        // ConnectionManager handles the retries, so this method sends the message only once.
        ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }


    /**
     * Only native Databricks sources whose HTTP path names a warehouse get a sample query.
     * Disconnect runs in finally, so the connection closes even if the query fails. Any exception,
     * such as a failed source lookup, a failed connection or an unexpected source class at the
     * cast, is logged and swallowed.
     */
    private void runSampleQueryIfDatabricksWarehouseCluster(NodeExecutionMetadata nodeExecutionMetadata,Node node,LogFormat logFormat)
    {
        Source source= Source.findSourceById(node.getSrcId(),nodeExecutionMetadata.getSources());

        try {
            if (RefDBType.isNativeDatabricks(source.getSrcType())) {
                DataSourceFactory dataSourceFactory = new DataSourceFactory();
                DataSource dataSource = dataSourceFactory.getDataSource(source.getSrcType(), source.getConnConfig(), false, logFormat);
                DatabricksNativeSource databricksSource = (DatabricksNativeSource) dataSource;
                if (databricksSource.isWarehousesExistsInHttpPath()) {
                    try {
                        databricksSource.connect();
                        databricksSource.executeSampleQuery();
                    } finally {
                        databricksSource.disconnect();
                    }
                }
            }
        }catch (Exception e)
        {
            logger.error(logFormat.getFormattedLog(),"Error found while executing Sample query for SQL Warehouse to get started. Error = ",e.getMessage());
            e.printStackTrace();
        }
    }
}
